/*
 * Wraps a private SharedPreferences file named after the trimmed app name, with typed getters and
 * setters for app settings. Each setter writes through one shared Editor and commits at once,
 * blocking until the write finishes.
 */
package com.melvelio.goatonscreen.animation;

import android.content.Context;
import android.content.SharedPreferences;

public class SaveValue {

    /**
     * The stored names are these exact strings, as spelled; renaming one makes values saved under
     * the old key unreadable.
     */
    private static final String KEY_DIRECTION = "direction";
    private static final String KEY_ON_OFF = "onoff";
    private static final String KEY_PLAY_SOUND = "isPlayingSound";
    private static final String KEY_SHOW_ICON = "isShowingIcon";
    private static final String KEY_SERVICE_RUNNING = "serviceisrunning";
    private static final String KEY_SNAKE_SIZE = "snakeSize";
    private static final String KEY_SCREEN_WIDTH = "screenWidrh";
    private static final String KEY_SCREEN_HEIGHT = "screenheight";

    private SharedPreferences pref;

    private SharedPreferences.Editor editor;

    public SaveValue
            (Context context){
        // Mode 0 is MODE_PRIVATE, so only this app can read the file.
        pref = context.getSharedPreferences(context.getString(R.string.app_name).trim(), 0);
        editor = pref.edit();
    }

    public int getDirection(){
        return pref.getInt(KEY_DIRECTION, 0);
    }

    public boolean getOnOff(){
        return pref.getBoolean(KEY_ON_OFF, false);
    }

    public boolean getPlaySound(){
        // Sound and icon default to true when never saved; the other settings default to false or
        // 0.
        return pref.getBoolean(KEY_PLAY_SOUND, true);
    }

    public boolean getShowIcon(){
        return pref.getBoolean(KEY_SHOW_ICON, true);
    }

    public boolean isServiceRunning(){
        return pref.getBoolean(KEY_SERVICE_RUNNING, false);
    }

    public void saveHeith(int heith){
        // commit writes synchronously on the caller's thread; its success result is discarded.
        this.editor.putInt(KEY_SCREEN_HEIGHT, heith).commit();
    }

    public void saveWidth(int width){
        this.editor.putInt(KEY_SCREEN_WIDTH, width).commit();
    }

    public void setKeyDirection(int direction) {
        this.editor.putInt(KEY_DIRECTION, direction).commit();
    }

    public void setONoff(boolean onoff){
        this.editor.putBoolean(KEY_ON_OFF, onoff).commit();
    }

    public void setPlaySound(boolean isPlaySound){
        this.editor.putBoolean(KEY_PLAY_SOUND, isPlaySound).commit();
    }

    public void setServiceRunning(boolean value){
        this.editor.putBoolean(KEY_SERVICE_RUNNING, value).commit();
    }

    public void setShowIcon(boolean isShowIcon){
        this.editor.putBoolean(KEY_SHOW_ICON, isShowIcon).commit();
    }
}
