/*
 * Shows one menu bar entry as an icon and a text label, filled from a JSON object. setMenubarObj
 * stores the object and copies its type, icon_url, content, extra and description fields. It then
 * loads the icon from the network or from a named resource and sets the label. A click starts an
 * in-app activity for the native type and shows a toast for any other type. getBoundWidth measures
 * the description, so it gives a useful result only after the object is set.
 */
package com.sydelix.lcm.store.dena.cn.menubar;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydelix.lcm.store.dena.cn.DenaStoreCnLog;
import com.sydelix.lcm.store.dena.cn.http.VolleyManager;
import com.sydelix.lcm.store.dena.cn.util.DenaStoreCnUtil;
import com.sydelix.lcm.store.dena.cn.util.LCMResource;

import org.json.JSONObject;

public class MenubarButton extends LinearLayout implements View.OnClickListener {

    private static final String TAG = MenubarButton.class.getSimpleName();
    
    public static final String TYPE_WEBVIEW = "webview";
    public static final String TYPE_NATIVE = "native";
    
    private static final String ICON_DEFAULT = "";
    
    private ImageView imageView;
    private TextView textView;
    public Context mContext;
    
    /**
     * Stays null until setMenubarObj is called. Until then the parsed fields are null, and since a
     * null type never equals "native", a click shows the toast.
     */
    private JSONObject menubarObj;
    private String type;
    private String iconURL;
    private String content;
    private String extra;
    private String description;
    
    private LCMResource R;
    
    public MenubarButton(Context context){
        super(context);
        this.mContext = context;
        R = LCMResource.getInstance(context);
        initView();
    }
    
    
    private void initView(){
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates straight into this LinearLayout as the root, so the icon and text views become
        // its children and findViewById below can find them.
        inflater.inflate(R.getLayoutForId("dena_store_cn_menubar_button_layout"), this);
        imageView = (ImageView) findViewById(R.getId("dena_store_cn_menubar_button_icon"));
        textView = (TextView) findViewById(R.getId("dena_store_cn_menubar_button_text"));
        this.setOnClickListener(this);
    }
    
    /**
     * Each call replaces the earlier object and parses it again. A null object is only logged, and
     * the earlier fields and views stay as they were.
     */
    public void setMenubarObj(JSONObject obj){
        this.menubarObj = obj;
        setContent();
    }
    
    private void setContent(){
        if(menubarObj == null){
            DenaStoreCnLog.i(TAG, "menubar object is null");
            return ;
        }
        // A missing type becomes "other", which onClick handles like any entry that is not native.
        type = menubarObj.optString("type", "other");
        iconURL = menubarObj.optString("icon_url", ICON_DEFAULT);
        content = menubarObj.optString("content");
        extra = menubarObj.optString("extra");
        description = menubarObj.optString("description");
        DenaStoreCnLog.i(TAG, "############# menubar button info ############");
        DenaStoreCnLog.i(TAG, "type:        " + type);
        DenaStoreCnLog.i(TAG, "iconUrl:     " + iconURL);
        DenaStoreCnLog.i(TAG, "content:     " + content);
        DenaStoreCnLog.i(TAG, "extra:       " + extra);
        DenaStoreCnLog.i(TAG, "descripte:   " + description);
        // Absolute http or https URLs are fetched into the image view by VolleyManager. Anything
        // else is looked up as a drawable name, and if no drawable is found the view keeps its
        // current image.
        if(iconURL.startsWith("http://") || iconURL.startsWith("https://")){
            VolleyManager.getInstance(getContext()).loadImage(iconURL, imageView);
        }else{
            Drawable d = R.getDrawable(iconURL);
            if(d!=null){
                imageView.setImageDrawable(d);
            }
        }
        textView.setText(description);
    }

    @Override
    public void onClick(View v) {
        DenaStoreCnLog.i(TAG, "######## onclick ##########");
        DenaStoreCnLog.i(TAG, "type:        " + type);
        DenaStoreCnLog.i(TAG, "iconUrl:     " + iconURL);
        DenaStoreCnLog.i(TAG, "content:     " + content);
        DenaStoreCnLog.i(TAG, "extra:       " + extra);
        DenaStoreCnLog.i(TAG, "description:   " + description);
        // A native entry starts an implicit intent whose action is content, limited to this app's
        // package. If no activity matches, the button shows the same toast as other entries.
        if(TYPE_NATIVE.equalsIgnoreCase(type)){
            Intent i = new Intent();
            i.setPackage(getContext().getPackageName());
            i.setAction(content);
            try {
                getContext().startActivity(i);
            } catch (ActivityNotFoundException e) {
                DenaStoreCnUtil.showShortToast(getContext(), R.getString("dena_store_cn_menubar_developmenting"));
            }
        }else{
            DenaStoreCnUtil.showShortToast(getContext(), R.getString("dena_store_cn_menubar_developmenting"));
        }
    }
    
    /**
     * Returns the larger of the icon width and the label's measured text width, in pixels. For
     * example, with a 48 px icon, a 120 px label gives 120 and a 30 px label gives 48. An empty or
     * unset description gives the icon width.
     */
    public int getBoundWidth(){
        int iconWidth = R.getDimensionPixelSize("dena_store_cn_menubar_button_icon_width");
        int textWidth = 0;
        if(!TextUtils.isEmpty(description)){
            Rect descrRect = new Rect();
            textView.getPaint().getTextBounds(description, 0, description.length(), descrRect);
            textWidth = descrRect.width();
        }
        if(textWidth <= iconWidth){
            textWidth = iconWidth;
        }
        return textWidth;
    }
    
}
