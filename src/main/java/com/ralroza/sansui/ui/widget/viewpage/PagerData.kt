/*
 * Holds one selectable entry: a title, a drawable resource id, an index, a selection flag and a
 * tag string such as "style:1". The companion functions build fixed lists for fonts, voices and
 * two background sets. Each list puts a copy of its last real entry first and a copy of its first
 * real entry last. Each copy keeps the index of the entry it repeats, so a list position is one
 * more than its index for the inner entries. Every call returns a new ArrayList.
 */
package com.ralroza.sansui.ui.widget.viewpage

import com.ralroza.sansui.R

class PagerData {
    var title: String
    var imageId: Int? = null
    var index: Int = 0
    var isSelected:Boolean = false

    var writerString:String? = null

    /**
     * Leaves index at 0, isSelected false and writerString null.
     */
    constructor(title: String, imageId: Int) {
        this.title = title
        this.imageId = imageId
    }
    /**
     * No constructor sets both isSelected and index, so a selected entry always has index 0.
     */
    constructor(title: String, imageId: Int,isSelected:Boolean) {
        this.title = title
        this.imageId = imageId
        this.isSelected = isSelected
    }
    /**
     * isSelected stays false and writerString stays null.
     */
    public  constructor(title: String, imageId: Int, index: Int) {
        this.title = title
        this.imageId = imageId
        this.index = index
    }

    public  constructor(title: String, imageId: Int, index: Int, writerString:String) {
        this.title = title
        this.imageId = imageId
        this.index = index
        this.writerString = writerString
    }

    companion object{
        /**
         * There are 11 entries. Positions 1 to 9 carry indices 0 to 8. Position 0 repeats index 8
         * and position 10 repeats index 0.
         */
        fun getFontPagerDateList(): ArrayList<PagerData> {
            var list:ArrayList<PagerData> = arrayListOf(
                PagerData("851手写杂书体", R.drawable.font_9,8,"style:9"),
                PagerData("思源宋体", R.drawable.font_1,0,"style:1"),
                PagerData("思源黑体", R.drawable.font_2,1,"style:2"),
                PagerData("快乐体", R.drawable.font_3,2,"style:3"),
                PagerData("荆南缘默体", R.drawable.font_4,3,"style:4"),
                PagerData("字魂扁桃体", R.drawable.font_5,4,"style:5"),
                PagerData("包图小白体", R.drawable.font_6,5,"style:6"),
                PagerData("雷盖体", R.drawable.font_7,6,"style:7"),
                PagerData("阿里妈妈数黑体", R.drawable.font_8,7,"style:8"),
                PagerData("851手写杂书体", R.drawable.font_9,8,"style:9"),
                PagerData("思源宋体",R.drawable.font_1,0,"style:1")
            )

            return list
        }
        /**
         * There are 6 entries. Positions 1 to 4 carry indices 0 to 3. Positions 0 and 5 repeat
         * indices 3 and 0.
         */
        fun getVoiceDateList(): ArrayList<PagerData> {
            var list:ArrayList<PagerData> = arrayListOf(
                PagerData("火焰颂歌",R.drawable.voice_bg4,3,"whilevoice:4"),
                PagerData("微风细雨",R.drawable.voice_bg1,0,"whilevoice:1"),
                PagerData("流水潺潺",R.drawable.voice_bg2, 1,"whilevoice:2"),
                PagerData("鸟语花香",R.drawable.voice_bg3,2,"whilevoice:3"),
                PagerData("火焰颂歌",R.drawable.voice_bg4,3,"whilevoice:4"),
                PagerData("微风细雨",R.drawable.voice_bg1,0,"whilevoice:1"),


                )
            return list
        }
        /**
         * There are 16 entries. Positions 1 to 14 carry indices 0 to 13. Position 0 repeats index
         * 13 and position 15 repeats index 0.
         */
        fun getBgDateList(): ArrayList<PagerData> {
            var list:ArrayList<PagerData> = arrayListOf(
                PagerData("黑暗探索",R.drawable.static_bg12,13,"bg:static5"),
                PagerData("David",R.drawable.cd_bg1, 0,"bg:cd1"),
                PagerData("波普艺术",R.drawable.cd_bg2, 1,"bg:cd2"),
                PagerData("诡影",R.drawable.cd_bg3,2,"bg:cd3"),
                PagerData("涟漪",R.drawable.cd_bg4,3,"bg:cd4"),
                PagerData("蔚蓝", R.drawable.cd_bg5, 4,"bg:cd5"),
                PagerData("湮灭",R.drawable.cd_bg6,5,"bg:cd6"),
                PagerData("燃木壁炉",R.drawable.trends_bg1, 6,"bg:dynamic1"),
                PagerData("雨雾迷城",R.drawable.trends_bg2,7,"bg:dynamic2"),
                PagerData("波光映月",R.drawable.trends_bg3,8,"bg:dynamic3"),
                PagerData("花火绚烂",R.drawable.trends_bg4,9,"bg:dynamic4"),
                PagerData("动感唱片",R.drawable.trends_bg5,10,"bg:dynamic5"),
                PagerData("蓝色星球",R.drawable.trends_bg6,11,"bg:dynamic6"),
                PagerData("迷雾森林",R.drawable.trends_bg8,12,"bg:dynamic7"),
                PagerData("黑暗探索",R.drawable.static_bg12,13,"bg:static5"),
                PagerData("David",R.drawable.cd_bg1, 0,"bg:cd1")
            )
            return list
        }
        /**
         * There are 8 entries. Positions 1 to 6 carry indices 0 to 5. Positions 0 and 7 repeat
         * indices 5 and 0.
         */
        fun getBgDateList2(): ArrayList<PagerData> {
            var list:ArrayList<PagerData> = arrayListOf(
                PagerData("主题6", R.drawable.trends_bg6, 5,"bg:dynamic6"),
                PagerData("主题1", R.drawable.trends_bg1,0,"bg:dynamic1"),
                PagerData("主题2", R.drawable.trends_bg2,1,"bg:dynamic2"),
                PagerData("主题3", R.drawable.trends_bg3,2,"bg:dynamic3"),
                PagerData("主题4", R.drawable.trends_bg4,3,"bg:dynamic4"),
                PagerData("主题5", R.drawable.trends_bg5,4,"bg:dynamic5"),
                PagerData("主题6", R.drawable.trends_bg6,5,"bg:dynamic6"),
                PagerData("主题1", R.drawable.trends_bg1,0,"bg:dynamic1"),

                )
            return list
        }
    }
}
