/*
 * Shows a full-screen launch screen built entirely in code from a settings table, then makes sure
 * a data package file exists in the OBB directory before starting the game activity. If the
 * package is missing, it is copied out of the app's assets. If it is present, a background
 * countdown opens the game when it reaches zero. Three buttons start the game at once, copy the
 * app's private data directory out to a save folder, or copy that folder back in. Each copy job
 * runs on its own thread behind a non-cancelable progress dialog and posts UI work back through
 * runOnUiThread. The shared state is the settings table, the package and save paths, the countdown
 * value and the volatile quit flag that every button sets. On Android M and later, storage
 * permission is obtained first, and the permission and settings round trips both return to
 * isObbExit.
 */
package com.cc.outdata;

import adrt.ADRTLogCatReader;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cc.utils.FileUtils;
import com.cc.utils.SDCardUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements Runnable {
    
    /**
     * Settings table holding one inner list of fields per accepted settings line, in file order.
     * Rows are addressed by position: 0 title, 1 to 3 the three buttons, 4 countdown seconds, 5
     * button background modes, 6 spacer heights, 7 spacer widths, 8 button layout, 9 version text,
     * 10 OBB-settings switch, 11 package file name, 12 save folder name.
     */
    private List<List<String>> list;
    
    /**
     * Kept as a field so the countdown runnable can rewrite its label each second.
     */
    private Button start;
    
    /**
     * Countdown length in seconds. It is overwritten from row 4 in initContentView and decremented
     * once per second by run.
     */
    private int time = 4;
    
    /**
     * Volatile because button listeners write it on the UI thread while the countdown thread reads
     * it. Once it is true, the countdown loop stops and the timeout launch is skipped.
     */
    private volatile boolean isQuit = false;
    
    /**
     * Folder that exported data is written to and imported data is read from. It defaults to Data
     * under the OBB directory and may be moved by row 12 in initContentView.
     */
    private String savePath;
    
    /**
     * Location of the data package. The default name is built from the package name and may be
     * replaced by row 11.
     */
    private String obb_path;
    
    /**
     * Context used by dialogs and toasts created inside the inner classes and worker threads.
     */
    private Activity activity;
    
    /**
     * Only one permission is requested, so every check reads index 0.
     */
    private String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    
    /**
     * Kept so onActivityResult can dismiss the go-to-settings dialog once the permission has been
     * granted.
     */
    private AlertDialog dialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(savedInstanceState);
        // 无标题全屏样式
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The fullscreen flags are set before any content view exists. The steps below run in a
        // fixed order: the paths get defaults before initContentView may replace them from rows 11
        // and 12. The settings are read before the view is built because every widget is
        // configured from table rows. askPass runs last because the countdown it may start writes
        // to the start button.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // 获取数据包的路径
        this.obb_path = this.getObbDir().getPath() + "/main.60." + this.getPackageName() + ".obb";
        // 获取存档的路径
        this.savePath = this.getObbDir().getPath() + "/Data";
        // 获取当前的窗口
        this.activity = this;
        
        // 读取设置文件
        this.readSettingList();
        // 初始化界面
        this.initContentView();
        // 询问数据包在不在
        this.askPass();
    }
    
    /**
     * Gate in front of the package check. On M and later without storage permission, an
     * explanation dialog is shown instead, and the check resumes later from
     * onRequestPermissionsResult or onActivityResult. Below M, the permission comes with the
     * install, so the check runs directly.
     */
    public void askPass() {
        if (VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                showDialogTipUserRequestPermission();
            } else {
                this.isObbExit();
            }
        } else {
            this.isObbExit();
        }
    }
    
    /**
     * A regular file at the package path starts the countdown on a new thread running this
     * activity's run method. Anything else, including a directory at that path, triggers the copy
     * from assets, after which the game starts with no countdown.
     */
    public void isObbExit() {
        File obbFile = new File(this.obb_path);
        if (obbFile.exists() && !obbFile.isDirectory()) {
            new Thread(this).start();
        } else {
            this.installObbData();
        }
    }
    
    public void showDia(String m) {
        new AlertDialog.Builder(this)
                .setTitle("错误")
                .setMessage(m)
                .show();
    }
    
    private void initContentView() {
        try {
            // When row 10's second field is "true", the table is replaced by the settings file in
            // the OBB directory if that file exists. Any exception here only produces a toast, and
            // building continues with whatever table is present.
            if (this.list.get(10).get(1).equals("true")) {
                this.readObbSettingList();
            }
        } catch (Exception e) {
            this.toast(e.getMessage());
        }
        // 获取倒计时长
        this.time = Integer.parseInt(this.list.get(4).get(1));
        
        // The root RelativeLayout holds the full-screen welcome column and the version text. The
        // column holds the title and then the button row.
        RelativeLayout rl = new RelativeLayout(this);
        // 线性布局（背景）
        LinearLayout welcomeLayout = new LinearLayout(this);
        welcomeLayout.setOrientation(LinearLayout.VERTICAL);
        welcomeLayout.setGravity(Gravity.CENTER);
        rl.addView(welcomeLayout);
        // 设置背景图片
        Drawable welcomeDrawable = this.loadAssetsImage("welcome");
        // loadAssetsImage returns null when the "welcome" asset cannot be read, which leaves the
        // column with no background.
        welcomeLayout.setBackground(welcomeDrawable);
        
        // 线性布局（按钮）
        LinearLayout buttonsLayout = new LinearLayout(this);
        // Row 8 controls the button row. A first field of "false" lays the buttons out
        // horizontally, and any other value lays them out vertically. The second field names a
        // gravity, and unknown names fall back to bottom. Errors are ignored, leaving the
        // LinearLayout defaults.
        try {
            String vertical_buttons;
            if ((vertical_buttons = this.list.get(8).get(0)) != null) {
                if (vertical_buttons.equals("false")) {
                    buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
                } else {
                    buttonsLayout.setOrientation(LinearLayout.VERTICAL);
                }
            }
            String gravity;
            if ((gravity = this.list.get(8).get(1)) != null) {
                if (gravity.equals("center")) {
                    buttonsLayout.setGravity(Gravity.CENTER);
                } else if (gravity.equals("start")) {
                    buttonsLayout.setGravity(Gravity.START);
                } else if (gravity.equals("end")) {
                    buttonsLayout.setGravity(Gravity.END);
                } else if (gravity.equals("bottom")) {
                    buttonsLayout.setGravity(Gravity.BOTTOM);
                } else if (gravity.equals("right")) {
                    buttonsLayout.setGravity(Gravity.RIGHT);
                } else if (gravity.equals("left")) {
                    buttonsLayout.setGravity(Gravity.LEFT);
                } else {
                    buttonsLayout.setGravity(Gravity.BOTTOM);
                }
            }
        } catch (Exception e) {
        }
        // 标题
        TextView coTitle =new TextView(this);
        TextView ccVersion = new TextView(this);
        start = new Button(this);
        Button leveldata = new Button(this);
        Button savedata = new Button(this);
        // 空白间隔
        TextView blankText1 = new TextView(this);
        TextView blankText2 = new TextView(this);
        TextView blankText3 = new TextView(this);
        blankText1.setText("");
        blankText2.setText("");
        blankText3.setText("");
        // 将组件添加到容器
        buttonsLayout.addView(blankText1);
        // Each button is preceded by an empty spacer text, so the row reads spacer, start, spacer,
        // export, spacer, import.
        buttonsLayout.addView(start);
        buttonsLayout.addView(blankText2);
        buttonsLayout.addView(leveldata);
        buttonsLayout.addView(blankText3);
        buttonsLayout.addView(savedata);
        rl.addView(ccVersion);
        welcomeLayout.addView(coTitle);
        welcomeLayout.addView(buttonsLayout);
        
        
        // Every view has already been added to its parent by this point, which matters because the
        // setLinearLayout and setRelativeLayout helpers cast the layout params the parent
        // assigned. Spacer i takes its width from row 7 field i and its height from row 6 field i,
        // as plain integers. Any failure in this block is toasted and skips the path overrides
        // that follow.
        try {
            // 设置布局高度宽度
            this.setLinearLayout(blankText1, Integer.parseInt(this.list.get(7).get(0)), Integer.parseInt(this.list.get(6).get(0)));
            this.setLinearLayout(blankText2, Integer.parseInt(this.list.get(7).get(1)), Integer.parseInt(this.list.get(6).get(1)));
            this.setLinearLayout(blankText3, Integer.parseInt(this.list.get(7).get(2)), Integer.parseInt(this.list.get(6).get(2)));
            // 修改obb路径
            String obb_file = this.list.get(11) != null ? this.list.get(11).get(1) : "default";
            // Any name other than "default" moves the package into the OBB directory under that
            // name. For example, "game.obb" gives <obbdir>/game.obb.
            if (obb_file != null && !obb_file.equals("default")) {
                this.obb_path = this.getObbDir().getPath() + "/" + obb_file;
            }
            // 修改存档路径
            String data_file = this.list.get(12) != null ? this.list.get(12).get(1) : "default";
            // Any name other than "default" places the save folder under the first entry returned
            // by SDCardUtils.getExtSDCardPaths.
            if (data_file != null && !data_file.equals("default")) {
                ArrayList<String> path = SDCardUtils.getExtSDCardPaths();
                this.savePath = path.get(0) + "/" + data_file;
            }
        } catch (Exception e) {
            this.toast(e.getMessage());
        }
        
        // 标题组件
        this.setCCTitle(coTitle, list.get(0));
        // 版本组件
        this.setCCVersion(ccVersion, list.get(9));
        // 开始组件
        this.setCCButton(start, list.get(1), list.get(5).get(0));
        // 导出存档组件
        this.setCCButton(leveldata, list.get(2), list.get(5).get(1));
        // 导入存档组件
        this.setCCButton(savedata, list.get(3), list.get(5).get(2));
        // 设置线性布局样式
        this.setLinearLayout(buttonsLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置容器样式
        this.setRelativeLayoutMatch(welcomeLayout);
        // 载入
        this.setContentView(rl);
        // 注册开始按钮监听事件
        this.start.setOnClickListener(new StartClickListener());
        // 注册导出存档按钮监听事件
        leveldata.setOnClickListener(new LevelDataClickListener());
        // 注册导入存档按钮监听事件
        savedata.setOnClickListener(new SetDataClickListener());
        
    }
    
    /**
     * Sets the quit flag before launching so the countdown thread leaves its loop and does not
     * launch a second time.
     */
    class StartClickListener implements  View.OnClickListener {
        @Override
        public void onClick(View view) {
            MainActivity.this.isQuit = true;
            MainActivity.this.startGame();
        }
    }
    
    /**
     * Stopping the countdown keeps the timeout from opening the game while the export is still
     * copying.
     */
    class LevelDataClickListener implements  View.OnClickListener {
        @Override
        public void onClick(View view) {
            MainActivity.this.isQuit = true;
            MainActivity.this.getLevelData();
        }
    }
    
    /**
     * The flag is set before the confirmation appears, so cancelling leaves the countdown stopped
     * and the screen waits for another button.
     */
    class SetDataClickListener implements  View.OnClickListener {
        @Override
        public void onClick(View view) {
            MainActivity.this.isQuit = true;
            // 设置存档时询问一次
            MainActivity.this.askSetData();
        }
    }
    
    /**
     * Only the import asks for confirmation, since it writes into the app's private data
     * directory. The cancel button has no listener and just closes the dialog.
     */
    private void askSetData() {
        AlertDialog.Builder ad = new AlertDialog.Builder(MainActivity.this);
        ad.setTitle("设置存档");
        ad.setMessage("确定导入存档?");
        ad.setPositiveButton("确定", new SetDataConfirmListener());
        ad.setNeutralButton("取消", null);
        ad.show();
    }
    
    class SetDataConfirmListener implements DialogInterface.OnClickListener {
    
        @Override
        public void onClick(DialogInterface p1, int p2) {
            MainActivity.this.setLevelData();
        }
    
    }
    
    /**
     * Row format: field 0 is the text, field 1 is a text size or "wrap" to keep the default, field
     * 2 is a color string for Color.parseColor such as "#FFFFFF", and field 3 is a size pair such
     * as "(wrap,40)". The version view sits directly in the RelativeLayout root, so
     * setRelativeLayout is used.
     */
    public void setCCVersion(TextView version, List<String> list) {
        version.setText(list.get(0));
        if (!list.get(1).equals("wrap")) {
            version.setTextSize(Integer.parseInt(list.get(1)));
        }
        version.setTextColor(Color.parseColor(list.get(2)));
        
        // For example, "(wrap,40)" splits into "wrap" and "40", giving WRAP_CONTENT and 40.
        // "match" maps to MATCH_PARENT, and any other value must parse as an integer.
        List<String> v = splitString(list.get(3));
        int width,height;
        if (v.get(0).equals("wrap")) {
            width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (v.get(0).equals("match")) {
            width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            width = Integer.parseInt(v.get(0));
        }
        if (v.get(1).equals("wrap")) {
            height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (v.get(1).equals("match")) {
            height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            height = Integer.parseInt(v.get(1));
        }
        this.setRelativeLayout(version, width, height);
    }
    
    /**
     * Same field layout as the version row, plus field 4, where "true" centers the text. The title
     * is a child of the welcome LinearLayout, so setLinearLayout applies.
     */
    public void setCCTitle(TextView coTitle, List<String> list) {
        coTitle.setText(list.get(0));
        if (!list.get(1).equals("wrap")) {
            coTitle.setTextSize(Integer.parseInt(list.get(1)));
        }
        coTitle.setTextColor(Color.parseColor(list.get(2)));
        
        List<String> v = splitString(list.get(3));
        int width, height;
        if (v.get(0).equals("wrap")) {
            width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (v.get(0).equals("match")) {
            width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            width = Integer.parseInt(v.get(0));
        }
        if (v.get(1).equals("wrap")) {
            height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (v.get(1).equals("match")) {
            height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            height = Integer.parseInt(v.get(1));
        }
        this.setLinearLayout(coTitle, width, height);
        
        if (list.get(4).equals("true")) {
            coTitle.setGravity(Gravity.CENTER);
        }
    }
    
    /**
     * Fields 0 to 3 follow the title layout. Field 4 is the stroke width, field 5 the corner
     * radius, field 6 the stroke color, field 7 the fill color, and field 8 "true" centers the
     * label. strokeAlpha comes from row 5: "true" gives a transparent fill, "false" uses field 7,
     * and any other value must be an integer alpha applied to the whole background, for example
     * "128" for roughly half opacity.
     */
    public void setCCButton(Button button, List<String> list, String strokeAlpha) {
        button.setText(list.get(0));
        if (!list.get(1).equals("wrap")) {
            button.setTextSize(Integer.parseInt(list.get(1)));
        }
        button.setTextColor(Color.parseColor(list.get(2)));
        
        List<String> v = splitString(list.get(3));
        int width, height;
        if (v.get(0).equals("wrap")) {
            width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (v.get(0).equals("match")) {
            width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            width = Integer.parseInt(v.get(0));
        }
        if (v.get(1).equals("wrap")) {
            height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (v.get(1).equals("match")) {
            height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            height = Integer.parseInt(v.get(1));
        }
        this.setLinearLayout(button, width, height);
        if (strokeAlpha.equals("true")) {
            button.setBackground(this.getRaidDrawble(Integer.parseInt(list.get(4)), Integer.parseInt(list.get(5)), list.get(6), Color.TRANSPARENT));
        } else if (strokeAlpha.equals("false")){
            button.setBackground(this.getRaidDrawble(Integer.parseInt(list.get(4)), Integer.parseInt(list.get(5)), list.get(6), Color.parseColor(list.get(7))));
        } else {
            button.setBackground(this.getRaidDrawble(Integer.parseInt(list.get(4)), Integer.parseInt(list.get(5)), list.get(6), Color.parseColor(list.get(7))));
            button.getBackground().setAlpha(Integer.parseInt(strokeAlpha));
        }
        if (list.get(8).equals("true")) {
            button.setGravity(Gravity.CENTER);
        }
    }
    
    /**
     * setColor switches the drawable to the single solidColor fill over the gradient colors passed
     * to the constructor. The stroke width and corner radius are used as given, in pixels.
     */
    public Drawable getRaidDrawble(int stroke, int radius, String strokeColor, int solidColor) {
        GradientDrawable roundRect = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xff255779,0xff3e7492,0xffa6c0cd});
        roundRect.setColor(solidColor);
        roundRect.setCornerRadius(radius);
        roundRect.setStroke(stroke, Color.parseColor(strokeColor));
        
        return roundRect;
    }
    
    
    
    /**
     * Reads the "setting" asset line by line. It keeps only lines that contain the two-character
     * separator (a backslash followed by an ampersand) and no "//" anywhere, so comment lines and
     * lines without the separator are skipped. Each kept line becomes one row of fields. Errors
     * are swallowed, leaving the rows read before the failure.
     */
    public void readSettingList() {
        List<String> list;
        BufferedReader reader = null;
        InputStreamReader isr = null;
        this.list = new ArrayList<List<String>>();
        try {
            InputStream is = getResources().getAssets().open("setting");
            isr = new InputStreamReader(is);
            String line;
            reader = new BufferedReader(isr);
            while ((line = reader.readLine()) != null) {
                if (!line.contains("//") && line.contains("\\&")) {
                    list = this.splitStringToList(line);
                    this.list.add(list);
                }
            }
        } catch (Exception e) {
            e.getMessage();
        } finally {
            try {
                if (isr != null) {
                    isr.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Same filtering and splitting as readSettingList, but from <obbdir>/setting decoded as UTF-8.
     * The table is replaced only when that file exists. Once replaced, a read error leaves just
     * the rows read so far.
     */
    public void readObbSettingList() {
        List<String> list;
        String setting = this.getObbDir().getPath() + "/setting";
        BufferedReader reader = null;
        InputStreamReader isr = null;
        if (new File(setting).exists()) {
            this.list = new ArrayList<List<String>>();
            try {
                isr = new InputStreamReader(new FileInputStream(new File(setting)), "UTF-8");
                String line;
                reader = new BufferedReader(isr);
                while ((line = reader.readLine()) != null) {
                    if (!line.contains("//") && line.contains("\\&")) {
                        list = this.splitStringToList(line);
                        this.list.add(list);
                    }
                }
            } catch (Exception e) {
                e.getMessage();
            } finally {
                try {
                    if (isr != null) {
                        isr.close();
                    }
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Expects a parenthesized pair. It drops the first and last characters and splits at the first
     * comma, so "(1,2,3)" gives "1" and "2,3". Without a comma the substring throws, and the
     * returned list is empty.
     */
    public List<String> splitString(String string) {
        List<String> list = new ArrayList<String>();
        try {
            list.add(string.substring(1, string.indexOf(",")));
            list.add(string.substring(string.indexOf(",") + 1, string.length() - 1));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }
    
    /**
     * Splits on every separator, and the text after the last separator becomes the final field.
     * For example, "a\&b\&c" gives a, b, c, and a trailing separator yields an empty last field.
     * The index is advanced by 2 because the separator is two characters long.
     */
    public List<String> splitStringToList(String string) {
        List<String> list = new ArrayList<String>();
        try {
            String element;
            String temp = string;
            // 按分隔符循环拆分，剩余部分作为最后一个值
            while (temp.indexOf("\\&") != -1) {
                element = temp.substring(0, temp.indexOf("\\&"));
                list.add(element);
                String rest = temp.substring(temp.indexOf("\\&") + 2);
                if (rest.equals(temp)) {
                    break;
                }
                temp = rest;
            }
            list.add(temp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }
    
    /**
     * Reuses the params the RelativeLayout parent assigned, so the view must already be added to a
     * RelativeLayout before this is called.
     */
    public void setRelativeLayoutMatch(View view) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        view.setLayoutParams(params);
    }
    
    /**
     * Same precondition as setRelativeLayoutMatch. width and height may be WRAP_CONTENT,
     * MATCH_PARENT or a pixel count.
     */
    public void setRelativeLayout(View view, int width ,int height) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }
    
    /**
     * Needs a view already added to a LinearLayout, since the cast relies on params that parent
     * created.
     */
    public void setLinearLayout(View view, int width, int height) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }
    
    public void setLinearLayoutMatch(View view) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        view.setLayoutParams(params);
    }
    
    public void setLinearLayoutWrap(View view) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        view.setLayoutParams(params);
    }
    
    /**
     * Posts the toast to the UI thread, so worker threads such as the copy and install threads can
     * call it.
     */
    public void toast(final String text) {
        this.runOnUiThread(new ToastRunnable(text));
    }
    
    class ToastRunnable implements  Runnable {
        
        private final String str;
        
        ToastRunnable(String s) {
            str = s;
        }
        
        @Override
        public void run() {
            // Uses the stored activity as the toast's context.
            Toast.makeText(MainActivity.this.activity, this.str, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * The dialog is created and shown on the calling UI thread. GetDataThread then copies,
     * dismisses the dialog and shows where the data went.
     */
    public void getLevelData() {
        try {
            final ProgressDialog progressDialog = new ProgressDialog(this.activity);
            progressDialog.setTitle("SO WHAT");
            progressDialog.setMessage("正在提取饥荒存档 请稍候...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            GetDataThread getDataThread = new GetDataThread(progressDialog);
            getDataThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Copies the parent of the files directory, which is the app's private data directory, into
     * savePath. The target is deleted and recreated first so it holds only the new copy. A failure
     * just shows a toast, and the caller still shows the result dialog.
     */
    public void getData() {
        try {
            String inPath = this.getFilesDir().getParent();
            String outPath = this.savePath;
            File save = new File(outPath);
            if (save.exists()) {
                FileUtils.deleteDir(save);
                new File(outPath).mkdirs();
            } else {
                new File(outPath).mkdirs();
            }
            FileUtils.copyFolder(inPath, outPath);
        } catch (Exception e) {
            this.toast("提取存档失败");
        }
    }

    class GetDataThread extends Thread {
        
        private final ProgressDialog progressDialog;
        
        GetDataThread(ProgressDialog pd) {
            progressDialog = pd;
        }
        
        @Override
        public void run() {
            // Order matters: copy first, then dismiss the progress dialog, then post the result
            // dialog offering to launch the game or exit.
            MainActivity.this.getData();
            MainActivity.this.closeDialog(this.progressDialog);
            // 显示存档存放路径
            MainActivity.this.runOnUiThread(new GetDataDoneRunnable());
        }
        
        class GetDataDoneRunnable implements Runnable {
            
            @Override
            public void run() {
                AlertDialog ad = new AlertDialog.Builder(MainActivity.this.activity).create();
                ad.setTitle("SO WHAT");
                ad.setMessage("存档存放在" + MainActivity.this.savePath);
                ad.setCancelable(false);
                ad.setButton("启动游戏", new StartGameButtonListener());
                // ExitButtonListener finishes the activity and then ends the whole process.
                ad.setButton3("退出", new ExitButtonListener());
                ad.show();
            }
            
            class StartGameButtonListener implements DialogInterface.OnClickListener {
                
                @Override
                public void onClick(DialogInterface p1, int p2) {
                    MainActivity.this.startGame();
                }
            }
            
            class ExitButtonListener implements DialogInterface.OnClickListener {
                @Override
                public void onClick(DialogInterface p1, int p2) {
                    // finish is followed by System.exit(0), which terminates the process right
                    // away.
                    MainActivity.this.finish();
                    System.exit(0);
                }
            }
            
        }
    }
    
    /**
     * Same pattern as getLevelData, but the import thread starts the game directly when it is
     * done, with no result dialog.
     */
    public void setLevelData() {
        try {
            final ProgressDialog progressDialog = new ProgressDialog(this.activity);
            progressDialog.setTitle("SO WHAT");
            progressDialog.setMessage("正在设置饥荒存档 请稍候...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            SetDataThread setDataThread = new SetDataThread(progressDialog);
            setDataThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Does nothing unless savePath is a directory. A regular file named deleteFile inside it acts
     * as a one-time marker: it is deleted first so it is not copied, and then the regular files
     * directly in the data directory (not its subfolders) are removed before the copy.
     */
    public void setData() {
        try {
            String outPath = this.getFilesDir().getParent();
            String inPath = this.savePath;
            String delte = inPath + "/deleteFile";
            File save = new File(inPath);
            if (save.exists() && save.isDirectory()) {
                File deleteFile = new File(delte);
                if (deleteFile.exists() && deleteFile.isFile()) {
                    deleteFile.delete();
                    File files[] = new File(outPath).listFiles();
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].isFile()) {
                            files[i].delete();
                        }
                    }
                }
                FileUtils.copyFolder(inPath, outPath);
            }
        } catch (Exception e) {
            this.toast("设置饥荒存档失败!!!");
        }
    }
    
    /**
     * Posts the launch to the UI thread so worker threads and dialog listeners can all call it.
     */
    public void startGame() {
        this.runOnUiThread(new StartGameRunnable());
    }
    
    class SetDataThread extends Thread {
        
        private final ProgressDialog progressDialog;
        
        SetDataThread(ProgressDialog pd) {
            progressDialog = pd;
        }
        
        @Override
        public void run() {
            // The game is started after the import whether or not setData succeeded.
            MainActivity.this.setData();
            MainActivity.this.closeDialog(this.progressDialog);
            MainActivity.this.startGame();
        }
    }
    
    /**
     * Looks up the game's activity class by name at runtime. A missing class is rethrown as an
     * unchecked NoClassDefFoundError on the UI thread. finish removes this launch screen from the
     * back stack after the game activity is started.
     */
    class StartGameRunnable implements Runnable {
        @Override
        public void run() {
            Class<?> mainActivityClass = null;
            try {
                mainActivityClass = Class.forName("com.kleientertainment.doNotStarvePocket.DoNotStarveActivity");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            Intent intent = new Intent(MainActivity.this, mainActivityClass);
            MainActivity.this.startActivity(intent);
            MainActivity.this.finish();
        }
    }
    
    /**
     * Dismissing must happen on the UI thread, so worker threads route it through here. A null
     * dialog is ignored.
     */
    public void closeDialog(final ProgressDialog progressDialog) {
        this.runOnUiThread(new DismissRunnable(progressDialog));
    }
    
    class DismissRunnable implements Runnable {
    
        private final ProgressDialog progressDialog;
    
        DismissRunnable(ProgressDialog pd) {
            progressDialog = pd;
        }
    
        @Override
        public void run() {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }
    
    /**
     * Only the setup of the progress dialog and thread is inside this try. Failures of the copy
     * itself are reported by readAssetsFile.
     */
    public void installObbData() {
        try {
            final ProgressDialog progressDialog = new ProgressDialog(this.activity);
            progressDialog.setTitle("SO WHAT");
            progressDialog.setMessage("正在安装数据包 请稍候...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            InstallObbThread installObbThread = new InstallObbThread(progressDialog);
            installObbThread.start();
        } catch (Exception e) {
            e.printStackTrace();
            this.toast("解压数据包失败!!!");
        }
    }
    
    class InstallObbThread extends Thread {
    
        private final ProgressDialog progressDialog;
    
        InstallObbThread(ProgressDialog pd) {
            this.progressDialog = pd;
        }
    
        @Override
        public void run() {
            // The OBB directory may not exist yet, and the output stream cannot create missing
            // parent folders.
            MainActivity.this.getObbDir().mkdirs();
            boolean installed = MainActivity.this.readAssetsFile("install_obb_data", MainActivity.this.obb_path);
            MainActivity.this.closeDialog(this.progressDialog);
            // The game starts only after a successful copy. On failure the readAssetsFile toast is
            // the only feedback, and no countdown is started.
            if (installed) {
                MainActivity.this.runOnUiThread(new InstallDoneRunnable());
            }
        }
    
        class InstallDoneRunnable implements Runnable {
            
            @Override
            public void run() {
                MainActivity.this.startGame();
            }
        }
    }
    
    /**
     * Streams the named asset into the output path in 8192-byte chunks and returns true once the
     * end of the stream is reached. On any error it deletes the partly written output, so a later
     * isObbExit will not see a truncated package as present, and it returns false.
     */
    public boolean readAssetsFile(String in, String out) {
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = getResources().getAssets().open(in);
            fos = new FileOutputStream(out);
            int n;
            byte[] b = new byte[1024 * 8];
            while ((n = is.read(b)) > 0) {
                fos.write(b, 0, n);
            }
            return true;
        } catch (Exception e) {
            if (fos != null) {
                new File(out).delete();
            }
            this.toast("读取资源失败: " + e.getMessage());
            return false;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
 
    
    /**
     * Returns null when the asset cannot be opened or decoded.
     */
    public Drawable loadAssetsImage(String filePath) {
        Drawable drawable = null;
        try {
            InputStream is = getResources().getAssets().open(filePath);
            if (is != null) {
                drawable = new BitmapDrawable(is);
            }
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return drawable;
    }
    
    /**
     * Countdown thread body. With time 4, it sleeps one second and decrements four times, posting
     * labels from "(3)" down to "(0)", and then posts the launch. A time of 0 or less launches at
     * once. An interrupted sleep skips that decrement and retries.
     */
    @Override
    public void run() {
        while (this.time > 0) {
            try {
                Thread.sleep(1000);
                this.time--;
                if (!this.isQuit) {
                    this.runOnUiThread(new CountdownRunnable());
                } else {
                    break;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (!this.isQuit) {
            this.runOnUiThread(new StartGameOnTimeoutRunnable());
        }
    }
    class CountdownRunnable implements Runnable {
        @Override
        public void run() {
            // Builds the label from row 1's text plus the current count.
            MainActivity.this.start.setText(MainActivity.this.list.get(1).get(0) + "(" + MainActivity.this.time + ")");
        }
        
    }
    class StartGameOnTimeoutRunnable implements Runnable {
        
        @Override
        public void run() {
            // Checks the flag again on the UI thread because a button may be pressed between the
            // post and this run, which would otherwise open the game during an export or import.
            if (!MainActivity.this.isQuit) {
                MainActivity.this.startGame();
            }
        }
    }
    
    @TargetApi(Build.VERSION_CODES.M)
    private void showDialogTipUserRequestPermission() {
        // Not cancelable, so the user must either request the permission or cancel, and cancelling
        // finishes the activity.
        new AlertDialog.Builder(this)
            .setTitle("存储权限不可用")
            .setMessage("需要获取存储读/写权限\n否则,您将无法进行游戏")
            .setPositiveButton("立即开启", new RequestPermissionListener())
            .setNegativeButton("取消", new ExitOnCancelListener())
            .setCancelable(false)
            .show();
    }
    class RequestPermissionListener implements DialogInterface.OnClickListener {
        
        @Override
        public void onClick(DialogInterface p1, int p2) {
            MainActivity.this.startRequestPermission();
        }
    }
    class ExitOnCancelListener implements DialogInterface.OnClickListener {
        
        @Override
        public void onClick(DialogInterface p1, int p2) {
            MainActivity.this.finish();
        }
    }
    
    // 开始请求权限
    @TargetApi(Build.VERSION_CODES.M)
    private void startRequestPermission() {
        // Request code 321 is matched in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, permissions, 321);
    }
    // 权限请求返回结果
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int permsRequestCode
            ,String[] permissions,int[] grantResults) {
        super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
        // On a grant, the package check resumes. On a denial where no rationale should be shown,
        // which happens once the user has blocked future prompts, the user is pointed to the app
        // settings. Otherwise the activity finishes.
        if (permsRequestCode == 321 && VERSION.SDK_INT >= Build.VERSION_CODES.M && grantResults.length > 0) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (!this.shouldShowRequestPermissionRationale(permissions[0])) {
                    this.showDialogTipUserGoToAppSettting();
                } else {
                    this.finish();
                }
            } else {
                this.isObbExit();
            }
        }
    }
    // 提醒用户去应用设定界面开启权限
    @TargetApi(Build.VERSION_CODES.M)                               
    private void showDialogTipUserGoToAppSettting() {
        // Stored in the dialog field so onActivityResult can dismiss it once the permission is
        // granted.
        this.dialog = new AlertDialog.Builder(this)
                .setTitle("存储权限不可用")
                .setMessage("请在-应用设置-权限-中，允许使用存储权限")
                .setPositiveButton("立即开启", new GoToSettingsListener())
                .setNegativeButton("取消", new ExitOnSettingsCancelListener())
                .setCancelable(false)
                .show();
    }
    class GoToSettingsListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface p1, int p2) {
            MainActivity.this.goToAppSetting();
        }
    }
    class ExitOnSettingsCancelListener implements DialogInterface.OnClickListener {
        
        @Override
        public void onClick(DialogInterface p1, int p2) {
            MainActivity.this.finish();
        }
    }
    // 跳转到当前应用的设置界面
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void goToAppSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        // Request code 123 is matched in onActivityResult, which rechecks the permission itself
        // rather than reading resultCode.
        startActivityForResult(intent, 123);
    }
    // 设置返回
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onActivityResult(int requestCode
            ,int resultCode,Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // While the permission is still missing, the settings dialog is shown again, repeating
        // until it is granted or the user cancels.
        if (requestCode == 123 && VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                this.showDialogTipUserGoToAppSettting();
            } else {
                if (this.dialog != null && this.dialog.isShowing()) {
                    this.dialog.dismiss();
                }
                this.isObbExit();
            }
        }
    }
}
