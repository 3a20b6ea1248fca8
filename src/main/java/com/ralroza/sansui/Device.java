package com.ralroza.sansui;

import com.ralroza.sansui.common.PlayState;

public class Device {

    private int lyricEffect = 0;
    private int lyricColor = 1;
    private int lyricFont = 0;
    private Integer lyricEffectAndFont = null;
    private int remoteVol = 50;
    private int remoteLight = 50;
    private int remoteEq = 0;
    private Integer background = null;
    private Integer customBackground = null;

    private int standbyBg = 0;

    private int bgType = 0;

    public Integer getCustomBackground() {
        return customBackground;
    }

    public void setCustomBackground(Integer i) {
        this.customBackground = i;
        this.background = null;
    }


    private Integer whiteNoise = null;
    private int whiteNoiseVol = 50;
    private PlayState playState = PlayState.STOP;

    public Integer getLyricEffectAndFont() {
        return lyricEffectAndFont;
    }

    public void setLyricEffectAndFont(int i) {
        this.lyricEffectAndFont = i;
    }

    public int getLyricEffect() {
        return lyricEffect;
    }

    public void setLyricEffect(int i) {
        this.lyricEffect = i;
    }

    public int getLyricColor() {
        return lyricColor;
    }

    public void setLyricColor(int i) {
        this.lyricColor = i;
    }

    public int getLyricFont() {
        return lyricFont;
    }

    public void setLyricFont(int i) {
        this.lyricFont = i;
    }

    public int getRemoteVol() {
        return remoteVol;
    }

    public void setRemoteVol(int i) {
        this.remoteVol = i;
    }

    public int getRemoteLight() {
        return remoteLight;
    }

    public void setRemoteLight(int i) {
        this.remoteLight = i;
    }

    public int getRemoteEq() {
        return remoteEq;
    }

    public void setRemoteEq(int i) {
        this.remoteEq = i;
    }

    public Integer getBackground() {
        return background;
    }

    public void setBackground(Integer i) {
        this.background = i;
        this.customBackground = null;
    }

    public Integer getWhiteNoise() {
        return whiteNoise;
    }

    public void setWhiteNoise(Integer i) {
        this.whiteNoise = i;
    }

    public int getWhiteNoiseVol() {
        return whiteNoiseVol;
    }

    public void setWhiteNoiseVol(int whiteNoiseVol) {
        this.whiteNoiseVol = whiteNoiseVol;
    }

    public int getStandbyBg() {
        return standbyBg;
    }

    public void setStandbyBg(int standbyBg) {
        this.standbyBg = standbyBg;
    }

    public PlayState getPlayState() {
        return playState;
    }

    public void setPlayState(PlayState playState) {
        this.playState = playState;
    }
}
