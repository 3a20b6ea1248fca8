/*
 * Wraps one private SharedPreferences file that the instance methods and the two static map
 * methods all share, so they read and write the same keys. put and getSharedPreference pick the
 * typed setter or getter from the value's runtime type, and every write commits at once. Maps are
 * stored as JSON text under a single key.
 */
package com.ralroza.sansui.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 保存数据的工具类
 */
public class SharedPreferencesHelper {
	private SharedPreferences sharedPreferences;
	/**
	 * One editor is kept for the object's life and reused by put, remove and clear; each of these
	 * commits immediately, so no edit is left pending.
	 */
	private SharedPreferences.Editor editor;

	public static final String SHAREDPREFERENCES_NAME = "RalroZa_SP_Data";

	public SharedPreferencesHelper(Context context){
		sharedPreferences = context.getSharedPreferences(SHAREDPREFERENCES_NAME,
				Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();//获取编辑器
	}

	/**存放值
	 * @param id  SP
	 * @param object  值
	 */
	public void put(String id,Object object){
		// object must not be null, since the last branch calls toString on it; any other type,
		// such as a Double 1.5, is saved as the text "1.5".
		if (object instanceof String) {
			editor.putString(id,(String)object);
		} else if (object instanceof Integer) {
			editor.putInt(id,(Integer) object);
		} else if (object instanceof Boolean) {
			editor.putBoolean(id,(Boolean)object);
		} else if (object instanceof Float) {
			editor.putFloat(id,(Float)object);
		} else if (object instanceof Long) {
			editor.putLong(id,(Long)object);
		} else {
			editor.putString(id,object.toString());
		}
		// commit writes synchronously on the calling thread, and its result is not checked.
		editor.commit();
	}

	/**取值
	 * @param id  SP
	 * @param defaultObject  默认值
	 * @return
     */
	public Object getSharedPreference(String id,Object defaultObject){
		// The default's type picks the getter and must match the stored type, or SharedPreferences
		// throws ClassCastException. A default of any other type, null included, is ignored, and
		// the stored String or null is returned.
		if (defaultObject instanceof String) {
			return sharedPreferences.getString(id, (String) defaultObject);
		} else if (defaultObject instanceof Integer) {
			return sharedPreferences.getInt(id, (Integer) defaultObject);
		} else if (defaultObject instanceof Boolean) {
			return sharedPreferences.getBoolean(id, (Boolean) defaultObject);
		} else if (defaultObject instanceof Float) {
			return sharedPreferences.getFloat(id, (Float) defaultObject);
		} else if (defaultObject instanceof Long) {
			return sharedPreferences.getLong(id, (Long) defaultObject);
		} else
			return sharedPreferences.getString(id, null);
	}

    /**
     * 存放Map
     *
     * @param context
     * @param key
     * @param map
     */
    public static void putHashMapData(Context context, String key,Map<String,String> map) {
        // All entries go into one JSONObject inside a one-element array, so {a=1} is saved as
        // [{"a":"1"}].
        JSONArray mJsonArray = new JSONArray();
        Iterator<Map.Entry<String,String>> iterator = map.entrySet().iterator();
        JSONObject object = new JSONObject();
        while (iterator.hasNext()) {
            Map.Entry<String,String> entry = iterator.next();
            try {
                // A failed put is skipped, so the remaining entries are still saved.
                object.put(entry.getKey(),entry.getValue());
            } catch (JSONException e) {
            }
        }
        mJsonArray.put(object);
        SharedPreferences sp = context.getSharedPreferences(SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, mJsonArray.toString());
        editor.commit();
    }

    /**
     * 取出Map
     *
     * @param context
     * @param key
     * @return
     */
    public static Map<String,String> getHashMapData(Context context, String key) {
        Map<String,String> data = new HashMap<String,String>();
        SharedPreferences sp = context.getSharedPreferences(SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
        // A missing key yields "", which JSONArray rejects, so the method returns an empty map
        // rather than null.
        String result = sp.getString(key, "");
        try {
            JSONArray array = new JSONArray(result);
            // Every object in the array is merged into one map, so a later duplicate key
            // overwrites an earlier one.
            for (int i = 0; i < array.length(); i++) {
                JSONObject itemObject = array.getJSONObject(i);
                JSONArray names = itemObject.names();
                if (names != null) {
                    for (int j = 0; j < names.length(); j++) {
                        String name = names.getString(j);
                        String value = itemObject.getString(name);
                        data.put(name,value);
                    }
                }
            }
        } catch (JSONException e) {
        }
        return data;
    }



	/**清除指定数据
	 * @param id  SP
	 */
	public void remove(String id){
		editor.remove(id);
		editor.commit();
	}

	/**清除全部数据
	 */
	public void clear(){
		editor.clear();
		editor.commit();
	}

	/**判断是否存在
	 * @param id  SP
	 * @return
     */
	public Boolean contain(String id){
		// Returns a boxed Boolean, never null.
		return sharedPreferences.contains(id);
	}

	public Map<String,?> getAll(){
		return sharedPreferences.getAll();
	}




}
