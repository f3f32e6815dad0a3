/*
 * Contract for app-wide services reached through DataTransfer: context, Gson, server and token,
 * debug and test flags, image paths, sizes and placeholders, an inflater factory, a token-invalid
 * hook and per-class API logic.
 */
package cc.velledex.h5.common;

import android.content.Context;
import android.view.LayoutInflater;

import androidx.appcompat.app.AppCompatDelegate;

import cc.velledex.h5.network.util.IApiLogic;

import com.google.gson.Gson;

public interface IData {
    Context getApplicationContext();

    Gson getGson();

    String getMobileServer();

    String getToken();

    boolean isDebug();

    boolean isTesting();

    String getExternalPathImages();

    String convertImageUrl(String url);

    int getImgPlaceHolder();

    int getImgAvatarDefault();

    int getImageMaxSize();

    int getImageCropMaxSize();

    LayoutInflater.Factory2 getLayoutInflaterFactory(AppCompatDelegate delegate);

    void onTokenInvalid(Context context);

    <T> IApiLogic<T> getApiLogic(Class<T> apiCls);

}
