/*
 * Keeps one Volley request queue and one image loader tied to the application context. getInstance
 * builds them once, and again only when handed a different application context, so all callers
 * share one queue. onRunHttp queues requests, and loadImage fetches bitmaps through the same queue
 * with an in-memory cache.
 */
package com.sydelix.lcm.store.dena.cn.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * 网络请求管理：一个请求队列，以及图片加载
 */
public class VolleyManager {

    private static VolleyManager mInstance;

    private final Context mContext;

    private final RequestQueue mRequestQueue;

    private final ImageLoader mImageLoader;

    private VolleyManager(Context context) {
        mContext = context;
        mRequestQueue = Volley.newRequestQueue(context);
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            // LruCache counts each entry as one unit by default, so at most 20 bitmaps stay cached
            // and the least recently used is evicted first.
            private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return mCache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                mCache.put(url, bitmap);
            }
        });
    }

    /**
     * 获取实例
     */
    public static synchronized VolleyManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (mInstance == null || mInstance.mContext != appContext) {
            mInstance = new VolleyManager(appContext);
        }
        return mInstance;
    }

    /**
     * 执行请求
     */
    public void onRunHttp(Request<?> request) {
        mRequestQueue.add(request);
    }

    /**
     * 加载网络图片到ImageView
     */
    public void loadImage(String url, ImageView imageView) {
        // Zero resource ids mean no placeholder or error image is set; the view changes only when
        // a bitmap arrives.
        mImageLoader.get(url, ImageLoader.getImageListener(imageView, 0, 0));
    }
}
