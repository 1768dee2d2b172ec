/*
 * Stores the book reader's preferences in the app's default SharedPreferences, one
 * "Book:"-prefixed key per setting. No value is cached in this object. Each getter reads the
 * preferences anew and supplies its own default when the key is absent, and each setter writes a
 * single key. getSharedSettings hands out one lazily created instance, though any instance reads
 * and writes the same keys.
 */
package net.jalsavo.papyrus;

import android.content.SharedPreferences;

import net.jalsavo.papyrus.basekit.BaseKit;

// 책보기 설정값의 영구 저장을 담당하는 클래스이다.
public class PapyrusBookSettings {

    // 공유 인스턴스를 가져 온다.
    public static PapyrusBookSettings getSharedSettings() {
        // The instance is created on first request and kept in the static field for the rest of
        // the process.
        if (sSharedSettings == null) {
            sSharedSettings = new PapyrusBookSettings();
        }
        return sSharedSettings;
    }

    public PapyrusBookSettings() {
        // 기본값을 등록한다.
        registerDefaults();
    }

    /**
     * Defaults live in each getter's second argument, so the default for a new setting belongs
     * there.
     */
    private void registerDefaults() {
        // 기본값은 각 getter에서 지정하므로 등록할 것이 없다.
    }

    // 글자 크기 배율
    public void setFontScale(float fontScale) {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        SharedPreferences.Editor editor = userDefaults.edit();
        editor.putFloat("Book:fontScale", fontScale);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a getter called right after sees the new value.
        editor.apply();
    }

    public float getFontScale() {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        // Unset gives 1.0, the unscaled size; SharedPreferences throws ClassCastException if this
        // key was stored with a non-float type.
        return userDefaults.getFloat("Book:fontScale", 1.0f);
    }


    // 테마
    public void setTheme(String theme) {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        SharedPreferences.Editor editor = userDefaults.edit();
        editor.putString("Book:theme", theme);
        editor.apply();
    }

    public String getTheme() {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        // The "White" default is the same theme the popup view starts with.
        return userDefaults.getString("Book:theme", "White");
    }


    // 페이지 전환 효과
    public void setTurnEffect(String turnEffect) {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        SharedPreferences.Editor editor = userDefaults.edit();
        editor.putString("Book:turnEffect", turnEffect);
        editor.apply();
    }

    public String getTurnEffect() {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        return userDefaults.getString("Book:turnEffect", "Slide");
    }


    // 밝기
    public void setBrightness(float brightness) {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        SharedPreferences.Editor editor = userDefaults.edit();
        editor.putFloat("Book:brightness", brightness);
        editor.apply();
    }

    public float getBrightness() {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        // Unset gives 1.0; the setter stores any float as given, so callers keep the value in
        // range.
        return userDefaults.getFloat("Book:brightness", 1.0f);
    }


    // 자동 페이지 넘김 여부
    public void setAutoPageTurn(boolean autoPageTurn) {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        SharedPreferences.Editor editor = userDefaults.edit();
        editor.putBoolean("Book:autoPageTurn", autoPageTurn);
        editor.apply();
    }

    public boolean isAutoPageTurn() {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        // Automatic page turning is on until the user turns it off.
        return userDefaults.getBoolean("Book:autoPageTurn", true);
    }
    

    // 자동 동기화 여부
    public void setAutoSync(boolean autoSync) {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        SharedPreferences.Editor editor = userDefaults.edit();
        editor.putBoolean("Book:autoSync", autoSync);
        editor.apply();
    }

    public boolean isAutoSync() {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        // Syncing also defaults to on.
        return userDefaults.getBoolean("Book:autoSync", true);
    }


    // 회전 잠금 여부
    public void setRotateLocked(boolean rotateLocked) {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        SharedPreferences.Editor editor = userDefaults.edit();
        editor.putBoolean("Book:rotateLocked", rotateLocked);
        editor.apply();
    }

    public boolean isRotateLocked() {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        // Rotation lock defaults to off, unlike the two boolean settings above.
        return userDefaults.getBoolean("Book:rotateLocked", false);
    }

    // Fields

    private static PapyrusBookSettings sSharedSettings = null;
}
