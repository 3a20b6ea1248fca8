/*
 * Plain settings holder for one device: lyric effect, color and font, remote volume, light and EQ,
 * background choice, white noise and playback state. Defaults are 50 for the volumes and light and
 * STOP for playback. The nullable Integer fields start as null.
 */
package com.ralroza.sansui;

import com.ralroza.sansui.common.PlayState;

public class Device {

    private int lyricEffect = 0;
    private int lyricColor = 1;
    private int lyricFont = 0;
    /**
     * Null until setLyricEffectAndFont is called; the setter takes an int, so the field cannot be
     * reset to null once set.
     */
    private Integer lyricEffectAndFont = null;
    private int remoteVol = 50;
    private int remoteLight = 50;
    private int remoteEq = 0;
    /**
     * background and customBackground exclude each other because each setter clears the other. For
     * example, setBackground(3) then setCustomBackground(5) leaves background null and
     * customBackground 5.
     */
    private Integer background = null;
    private Integer customBackground = null;

    private int standbyBg = 0;

    private int bgType = 0;

    public Integer getCustomBackground() {
        return customBackground;
    }

    public void setCustomBackground(Integer customBackground) {
        this.customBackground = customBackground;
        // Clearing the preset background leaves only the custom choice set.
        this.background = null;
    }


    /**
     * Starts null and, unlike whiteNoiseVol, can be set back to null through its setter.
     */
    private Integer whiteNoise = null;
    private int whiteNoiseVol = 50;
    private PlayState playState = PlayState.STOP;

    public Integer getLyricEffectAndFont() {
        return lyricEffectAndFont;
    }

    public void setLyricEffectAndFont(int lyricEffectAndFont) {
        this.lyricEffectAndFont = lyricEffectAndFont;
    }

    public int getLyricEffect() {
        return lyricEffect;
    }

    public void setLyricEffect(int lyricEffect) {
        this.lyricEffect = lyricEffect;
    }

    public int getLyricColor() {
        return lyricColor;
    }

    public void setLyricColor(int lyricColor) {
        this.lyricColor = lyricColor;
    }

    public int getLyricFont() {
        return lyricFont;
    }

    public void setLyricFont(int lyricFont) {
        this.lyricFont = lyricFont;
    }

    public int getRemoteVol() {
        return remoteVol;
    }

    public void setRemoteVol(int remoteVol) {
        this.remoteVol = remoteVol;
    }

    public int getRemoteLight() {
        return remoteLight;
    }

    public void setRemoteLight(int remoteLight) {
        this.remoteLight = remoteLight;
    }

    public int getRemoteEq() {
        return remoteEq;
    }

    public void setRemoteEq(int remoteEq) {
        this.remoteEq = remoteEq;
    }

    public Integer getBackground() {
        return background;
    }

    public void setBackground(Integer background) {
        this.background = background;
        // Clears the custom choice so only the preset value remains.
        this.customBackground = null;
    }

    public Integer getWhiteNoise() {
        return whiteNoise;
    }

    public void setWhiteNoise(Integer whiteNoise) {
        this.whiteNoise = whiteNoise;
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
