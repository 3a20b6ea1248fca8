/*
 * Screen for changing the password, with three password fields that have show/hide toggles and a
 * submit button that validates input locally before sending a PUT request. resetPwd checks the
 * inputs and then calls resetPassword, which sends clientId, the old password and the new password
 * and handles the JSON reply. isRequestOk blocks a second submit while a request is outstanding.
 * It is cleared on entry to resetPassword and set back when the request fails or throws, or when
 * its reply is handled. On success the screen shows a toast and closes one second later.
 */
package com.ralroza.sansui.ui.activty

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.ralroza.sansui.BaseActivity
import com.ralroza.sansui.R
import com.ralroza.sansui.common.HTTPCode
import com.ralroza.sansui.http.Http
import com.ralroza.sansui.utils.InputValidationUtils
import com.ralroza.sansui.utils.MyLog
import com.ralroza.sansui.utils.OKHttpUitls
import com.ralroza.sansui.utils.ToolAll
import com.ralroza.sansui.utils.ViewUtil
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

/**
 * 修改密码的activity
 */
class ModifyPwdAct : BaseActivity() {
    lateinit var etOrgPwd: EditText
    lateinit var etNewPwd: EditText
    lateinit var etConfirmPwd: EditText
    lateinit var btnExitOk: View
    //上一次请求是否已结束，未结束时不再提交
    var isRequestOk:Boolean = true


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_modify_pwd)
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }


        etOrgPwd = findViewById(R.id.et_org_password)
        etOrgPwd.run {
            ToolAll.setEditTextPwd(this, 12)
        }
        etNewPwd = findViewById(R.id.et_new_password)
        etNewPwd.run {
            ToolAll.setEditTextPwd(this, 12)
        }


        etConfirmPwd = findViewById(R.id.et_confirm_password)
        etConfirmPwd.run {
            ToolAll.setEditTextPwd(this, 12)
        }

        findViewById<View>(R.id.iv_eye_org).setOnClickListener {
            //切换按钮可见性
            val selected = !it.isSelected
            it.isSelected = selected
            ViewUtil.editPwdCheck(etOrgPwd, selected)
        }
        findViewById<View>(R.id.iv_eye_new).setOnClickListener {
            //切换按钮可见性
            val selected = !it.isSelected
            it.isSelected = selected
            ViewUtil.editPwdCheck(etNewPwd, selected)
        }
        findViewById<View>(R.id.iv_eye_confirm).setOnClickListener {
            //切换按钮可见性
            val selected = !it.isSelected
            it.isSelected = selected
            ViewUtil.editPwdCheck(etConfirmPwd, selected)
        }
        // The click lambda below captures this variable, so its value persists across clicks for
        // this activity instance.
        var lastClickTime = 0L
        btnExitOk = findViewById(R.id.bt_exit_ok)
        btnExitOk.run {
            setOnClickListener {
                // Clicks within 1000 ms of the last accepted click are ignored. For example,
                // clicks at 0 ms and 600 ms run once, and a third click at 1100 ms runs again.
                if(System.currentTimeMillis() - lastClickTime <1000) return@setOnClickListener
                lastClickTime = System.currentTimeMillis()

                resetPwd()
            }
        }
    }

    /**
     * 检测界面是否可以操作
     */
    private fun checkNextConditions(vararg codeOrPwd: String) {
        // Enables and highlights the submit button only when isCodeOrPwdValid returns true for the
        // given strings.
        val isCanClick = InputValidationUtils.isCodeOrPwdValid(*codeOrPwd)
        btnExitOk.run {
            isSelected = isCanClick
            isEnabled = isCanClick
        }

        if(isCanClick){
            Log.d(TAG, "可以点击了")
        }else{
            Log.d(TAG, "不可以点击")
        }
    }

    /**
     * 更改密码
     */
    private fun resetPwd(){
        // A request is still in flight, so this click does nothing.
        if(!isRequestOk){
            return
        }
        val orgPwd = etOrgPwd.text.toString()
        val newPwd = etNewPwd.text.toString()
        val confirmPwd = etConfirmPwd.text.toString()
        // The checks run in order and stop at the first failure, each with its own toast: empty
        // field, new password shorter than 6 characters, new password equal to the old one, then a
        // confirmation mismatch. For example, old "abc123" with new "abc12" stops at the length
        // check.
        if(orgPwd.isEmpty() || newPwd.isEmpty()||confirmPwd.isEmpty()){
            Toast.makeText(this,"请填写完整信息",Toast.LENGTH_SHORT).show()
            return
        }
        if (newPwd.length < 6) {
            Toast.makeText(this, "新密码长度不能小于6位", Toast.LENGTH_SHORT).show()
            return
        }
        if (orgPwd==newPwd) {
            Toast.makeText(this, "新密码不能与原密码相同", Toast.LENGTH_SHORT).show()
            return
        }
        if (newPwd!=confirmPwd) {
            Toast.makeText(this, "两次新密码不一致", Toast.LENGTH_SHORT).show()
            return
        }
        resetPassword(orgPwd, newPwd)
    }

    /**
     * 修改密码
     */
    private fun resetPassword(orgPwd: String, newPwd: String) {
        // Cleared before the request so that resetPwd rejects repeat submits until a callback or
        // the catch sets it back.
        isRequestOk = false

        try {
            // 请求参数
            val url = Http.resetPwd
            val uitls = OKHttpUitls()
            val map = HashMap<String, String>()
            map["clientId"] = Http.clientId
            map["oldPassword"] = orgPwd
            map["password"] = newPwd

            uitls.setOnOKHttpGetListener(object : OKHttpUitls.OKHttpGetListener {
                override fun error(error: String) {
                    MyLog.d(TAG, "发送请求失败")
                    //允许再次提交
                    isRequestOk = true
                    // The toast is skipped when the activity is already finishing.
                    if(!this@ModifyPwdAct.isFinishing){
                        Toast.makeText(this@ModifyPwdAct , "发送请求失败", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun success(json: String) {
                    MyLog.e("修改密码:"+json)
                    if(!this@ModifyPwdAct.isFinishing){
                        try {
                            val result = JSONObject(json)
                            // Success means the reply's code field equals "200"; any other code
                            // shows the server's msg. A missing code or msg field throws
                            // JSONException, which is handled below.
                            if (result.getString("code") == HTTPCode.OK.code) {
                                Toast.makeText(this@ModifyPwdAct,"修改密码成功",Toast.LENGTH_SHORT).show()
                                //修改成功后，延时返回上一界面
                                val mainHandler = Handler(Looper.getMainLooper())
                                // finish runs one second later, after the success toast has been
                                // shown.
                                mainHandler.postDelayed(Runnable {
                                    finish()
                                    },1000)
                            } else {
                                val errorMsg = result.getString("msg")
                                Toast.makeText(this@ModifyPwdAct , "修改密码失败,${errorMsg}", Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            Log.d(TAG, e.toString())
                            Toast.makeText(this@ModifyPwdAct , "修改密码失败", Toast.LENGTH_SHORT).show()
                        }

                        // Reopens submission after any handled reply; this line does not run when
                        // the activity is finishing.
                        isRequestOk = true
                    }
                }
            })

            // Sends the map through the helper's put; any exception thrown while building or
            // sending the request reaches the catch below.
            uitls.put(map, url)
        } catch (e: Exception) {
            e.printStackTrace()
            // Reopens submission if setting up the request throws.
            isRequestOk = true
        }

    }

    companion object{
        /**
         * Log tag shared by this activity's Log and MyLog calls.
         */
        const val TAG = "ModifyPwdAct"
    }
}
