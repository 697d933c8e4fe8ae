/*
 * Lets the current user compose a question with a title, a body, a type and a subject picked from
 * two linked spinners, plus images shown in a grid, and posts it to the server as a multipart
 * request. The type and subject lists arrive as intent extras. Choosing a type rebuilds the
 * subject spinner from the matching subjects, and each selection stores its id in a field that is
 * read when sending. Images come either from the camera followed by a crop step, or from a
 * multi-select picker, and both paths fill the shared addImages list behind the grid adapter.
 * Sending filters and validates the text, compresses each image into a stream, adds the query
 * parameters and posts them, with a modal progress dialog shown until the server answers.
 */
package com.ts.phone.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.adapter.AddImageAdapter;
import com.ts.phone.fragment.QuestionListFragment;
import com.ts.phone.model.User;
import com.ts.phone.util.CompressBitmap;
import com.ts.phone.util.ConstantData;
import com.ts.phone.util.EmojiFilter;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.SerializableMap;
import com.ts.phone.view.MyGridView;
import com.ts.phone.view.ScrollviewEdit;
import com.ts.phone.view.SelectPicPopupWindow;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Also acts as the click listener for the send button, while the image popup uses the separate
 * itemsOnClick listener.
 */
public class AskQuestionActivity extends Activity implements OnClickListener {

    private static String TAG = "AskQuestionActivity";

    private ActionBar actionBar;

    /**
     * Type rows from the intent, read through the "st_id" and "st_name" keys, in the same order as
     * the type spinner entries.
     */
    private List<Map<String, Object>> questionTypeData;
    //问题科目
    private List<Map<String, Object>> questionSubjectData;
    //对应科目
    private List<Map<String, Object>> mySubjectData;

    private EditText titleText;
    private EditText contentText;
    private Spinner questionTypeSp;
    private Spinner questionSubjectSp;
    private MyGridView addImagesGv;
    private Button sendQuestionBtn;

    private MyApplication app;

    //上传质疑的人的信息
    private User myUser;

    private String contentStr;
    private String titleStr;

    /**
     * The st_id of the selected type; it stays 0 until the type spinner reports its first
     * selection.
     */
    private int typeID;

    /**
     * Set only by the subject spinner's selection listener, from the "subjectid" of the chosen row
     * in mySubjectData.
     */
    private int subjectID;

    //加号对应的可使最大数量
    private static int MAX_COUNT = 10;

    //添加图片适配器
    private AddImageAdapter imageAdpter;

    //添加图片地址
    private ArrayList<String> addImages;

    /**
     * Overwritten on every setSpinnerAdapter call, so it holds the adapter of whichever spinner
     * was filled last.
     */
    private ArrayAdapter<String> adapter;

    /**
     * Cleared when the image count equals MAX_COUNT; the add cell checks it before opening the
     * popup.
     */
    private boolean canAddImage;

    //标记request
    private static final int CAMERA_WITH_DATA = 50;
    /**
     * Together with CAMERA_WITH_DATA and CUT_PHOTO, these request codes route each result in
     * onActivityResult.
     */
    private static final int PHOTO_PICKED_WITH_DATA = 60;
    private static final int CUT_PHOTO = 70;
    /**
     * Absolute path of the camera target file, added to addImages once cropping returns.
     */
    private String filePath;
    /**
     * Given to the camera as its output and then to the crop step as both input and output, so the
     * cropped image replaces the captured file.
     */
    private Uri imageUri;
    private SelectPicPopupWindow menuWindow; // 自定义的弹出框类

    private File finalfile;

    private ProgressDialog dg;

    // 为弹出窗口实现监听类
    private OnClickListener itemsOnClick = new OnClickListener() {

        // The popup is dismissed before either branch runs, so it is gone whichever button was
        // pressed.
        public void onClick(View v) {
            menuWindow.dismiss();
            switch (v.getId()) {
                case R.id.btn_take_photo:
                    // 拍照后保存图片
                    Intent intent = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);

                    // Named from the current time under PHOTO_ROOT_DIR, which initFileDir creates
                    // during onCreate.
                    finalfile = new File(
                            ConstantData.PHOTO_ROOT_DIR, getPhotoFileName());
                    filePath = finalfile.getAbsolutePath();
                    if (Build.VERSION.SDK_INT >= 24) {//如果在Android7.0以上,使用FileProvider获取Uri
                        imageUri = FileProvider.getUriForFile(AskQuestionActivity.this, "com.ts.phone.fileProvider", finalfile);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        imageUri = Uri.fromFile(finalfile);
                    }
                    // With EXTRA_OUTPUT the camera writes the full image to this file, so the
                    // result intent's data is not needed.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    startActivityForResult(intent, CAMERA_WITH_DATA);
                    break;
                case R.id.btn_pick_photo:
                    // 从相册选取，可多选
                    Intent intent2 = new Intent(AskQuestionActivity.this, SelectPhotoActivity.class);
                    // The current list goes out under "filepath", and the returned list replaces
                    // addImages entirely.
                    intent2.putStringArrayListExtra("filepath", addImages);
                    startActivityForResult(intent2, PHOTO_PICKED_WITH_DATA);
                    Log.d(TAG, "select image");
                    break;
            }

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask_question);
        initCustomActionBar();
        initDg();
        // The application must be set before initData, which reads the user from it.
        app = MyApplication.getInstance();
        app.addActivity(this);
        // Must come before initSpinner, which iterates questionTypeData; it also makes sure the
        // photo folder exists.
        initData();

        ScrollView scrollView1 = (ScrollView) findViewById(R.id.scroll_1);
        /**解决与Scrollview滑动冲突 **/
        final ScrollviewEdit scroll2 = (ScrollviewEdit) findViewById(R.id.scroll_2);
        // The inner ScrollviewEdit keeps a reference to the outer ScrollView so it can coordinate
        // scrolling with it.
        scroll2.parentScrollView = scrollView1;

        questionTypeSp = (Spinner) findViewById(R.id.sp_question_type);
        questionSubjectSp = (Spinner) findViewById(R.id.sp_question_subject);
        questionTypeSp.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes questionTypeData directly because the spinner entries were
                // built in the same order.
                typeID = FormatUtils.getSoapInt(questionTypeData.get(position).get("st_id"));
                // Keeps only the subjects for this type and replaces the subject spinner's
                // adapter, so the subject list always matches the current type.
                mySubjectData = QuestionListFragment.getMySubject(typeID, questionSubjectData);
                List<String> data = new ArrayList<>();
                for (int i = 0; i < mySubjectData.size(); i++) {
                    data.add(FormatUtils.getSoapString(mySubjectData.get(i).get("subjname")));
                }
                setSpinnerAdapter(data, questionSubjectSp);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        questionSubjectSp.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mySubjectData, the list used to build the subject spinner
                // at the last type change.
                subjectID = FormatUtils.getSoapInt(mySubjectData.get(position).get("subjectid"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        titleText = (EditText) findViewById(R.id.title);
        contentText = (EditText) findViewById(R.id.content);
        sendQuestionBtn = (Button) findViewById(R.id.send_question);
        addImagesGv = (MyGridView) findViewById(R.id.add_images);

        sendQuestionBtn.setOnClickListener(this);
        // Both listeners are attached before any adapter is set, so the spinner's first automatic
        // selection fills the subject list.
        initSpinner();
        initGridView();

        canAddImage = true;

    }

    /**
     * Replaces the action bar with a custom layout whose back button finishes the activity.
     */
    private void initCustomActionBar() {
        actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.top_center_back_bar);
        TextView title = (TextView) actionBar.getCustomView().findViewById(R.id.tv_tbb_title);
        title.setText("提问");
        Button backButton = (Button)actionBar.getCustomView().findViewById(R.id.back);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    //初始化文件夹
    private void initFileDir() {
        //创建图片文件夹
        File dir = new File(ConstantData.PHOTO_ROOT_DIR);
        Log.d(TAG, "文件夹存不存在:" + dir.exists());
        // mkdirs also creates any missing parent folders.
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Needs extras holding "questionTypes" and "questionSubjects" as SerializableMap; without them
     * a null is dereferenced here.
     */
    private void initData() {
        myUser = app.getUserInfo();
        Bundle bundle = getIntent().getExtras();
        SerializableMap typeMap = (SerializableMap) bundle.get("questionTypes");
        questionTypeData = typeMap.getListMap();
        SerializableMap subjectMap = (SerializableMap) bundle.get("questionSubjects");
        questionSubjectData = subjectMap.getListMap();
        mySubjectData = new ArrayList<>();
        initFileDir();

    }


    /**
     * Fills the type spinner with each row's "st_name", keeping index order aligned with
     * questionTypeData.
     */
    private void initSpinner() {
        List<String> data = new ArrayList<>();
        for (int i = 0; i < questionTypeData.size(); i++) {
            data.add(FormatUtils.getSoapString(questionTypeData.get(i).get("st_name")));
        }
        setSpinnerAdapter(data, questionTypeSp);
    }

    /**
     * addImages is passed to the adapter and later changed in place, followed by
     * notifyDataSetChanged to redraw the grid.
     */
    private void initGridView() {
        addImages = new ArrayList<>();
        imageAdpter = new AddImageAdapter(this, addImages);
        addImagesGv.setAdapter(imageAdpter);
        addImagesGv.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The last cell is handled as the add control, and any other position opens the
                // image viewer at that index.
                if (i == addImagesGv.getCount() - 1) {
                    // The keyboard is hidden first so it does not cover the popup anchored at the
                    // bottom.
                    hintKbTwo();
                    if (!canAddImage) {
                        Toast.makeText(AskQuestionActivity.this, "当前只能添加" + MAX_COUNT + "张图片", Toast.LENGTH_SHORT).show();

                    } else {
                        menuWindow = new SelectPicPopupWindow(AskQuestionActivity.this, itemsOnClick);
                        menuWindow.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    }
                } else {
                    Intent intent = new Intent();
                    intent.setClass(AskQuestionActivity.this, ImagePagerActivity.class);
                    Bundle bundle = new Bundle();
                    //添加file://前缀
                    String[] selectedPath = new String[addImages.size()];
                    for (int a = 0; a < addImages.size(); a++) {
                        selectedPath[a] = "file://" + addImages.get(a);
                    }
                    bundle.putStringArray("images", selectedPath);
                    bundle.putInt("position", i);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Each call builds a new ArrayAdapter over the given labels, which replaces whatever the
     * spinner showed before.
     */
    private void setSpinnerAdapter(List<String> data, Spinner spin) {
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, data);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(adapter);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key does nothing and back finishes the activity; false is returned for every
        // key.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return false;
    }


    /**
     * Only the send button is routed here.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_question:
                titleStr = titleText.getText().toString();
                // Validation sees the filtered text, not the raw input.
                titleStr = EmojiFilter.filterEmoji(titleStr);
                contentStr = contentText.getText().toString();
                contentStr = EmojiFilter.filterEmoji(contentStr);
                // The && short-circuits, so content is checked only after the title passes, and at
                // most one toast appears.
                if (checkTitle() && checkContent()) {
                    try {
                        sendQuestion();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }

    }

    //发送上传的质疑
    private void sendQuestion() throws IOException {

        // Builds the multipart request: one body part per image, then the user, type, subject and
        // text as query parameters.
        RequestParams params = new RequestParams();

        CompressBitmap cpbp = new CompressBitmap(768, 1280);

        int i;
        for (i = 0; i < addImages.size(); i++) {
            InputStream ips = cpbp.bitmapToStream(addImages.get(i));
            // Parts are named from 1 upward, so three images give file1, file2 and file3, each
            // sized by available().
            params.addBodyParameter("file" + (i + 1), ips, ips.available());
            Log.d(TAG, "up " + addImages.get(i));

        }
        // Each number is appended to "" so it becomes a string parameter.
        params.addQueryStringParameter("myId", myUser.getUserMyId() + "");
        params.addQueryStringParameter("myType", myUser.getUserType() + "");
        params.addQueryStringParameter("sl_id", myUser.getSchoolID() + "");
        params.addQueryStringParameter("st_id", typeID + "");
        params.addQueryStringParameter("subjectid", subjectID + "");
        params.addQueryStringParameter("qtitle", titleStr);
        params.addQueryStringParameter("qcontent", contentStr + "");
        // After the loop, i equals the image count, so "no" is sent only when there are no images.
        params.addQueryStringParameter("hasFiles", i == 0 ? "no" : "yes");

        uploadImage(params);
    }

    /**
     * The dialog cannot be cancelled, so it stays until a callback dismisses it.
     */
    private void initDg() {
        dg = new ProgressDialog(this);
        dg.setTitle("提示：");
        dg.setMessage("正在提交");
        dg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dg.setCancelable(false);
        dg.setMax(100);
    }

    /**
     * A blank or whitespace-only title is rejected, and the 50 limit counts UTF-16 chars of the
     * untrimmed filtered string.
     */
    private boolean checkTitle() {
        if (titleStr == null || titleStr.trim().equals("")) {
            Toast.makeText(this, "标题不得为空", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (titleStr.length() > 50) {
            Toast.makeText(this, "标题不得超过50个字", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Content has no length limit here, only a non-blank check.
     */
    private boolean checkContent() {
        if (contentStr == null || contentStr.trim().equals("")) {
            Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }


    //文件上传
    private void uploadImage(RequestParams params) {
        // The constructor argument is a timeout of 60 * 1000 = 60000 ms.
        HttpUtils httpUtils = new HttpUtils(60 * 1000);
        httpUtils.send(HttpRequest.HttpMethod.POST, ConstantData.ADD_QUESTION, params, new RequestCallBack<String>() {

            @Override
            public void onStart() {
                // onStart runs as the request begins, so the dialog blocks input while the upload
                // is under way.
                dg.show();
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.d(TAG, "上传成功");
                Toast.makeText(AskQuestionActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
                dg.dismiss();
                Intent intent = new Intent();
                // Result code 2 tells the launching screen that a question was posted before this
                // activity closes.
                AskQuestionActivity.this.setResult(2, intent);
                finish();
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                Log.d(TAG, "上传失败原因：" + msg + "  error:" + error.toString());
                Toast.makeText(AskQuestionActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
                // On failure the activity stays open with the user's input intact, so sending can
                // be tried again.
                dg.dismiss();
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CAMERA_WITH_DATA:
                Log.i("resultCode", resultCode + "");
                // A resultCode of 0 is RESULT_CANCELED; any other result sends the captured file
                // on to cropping.
                if (resultCode != 0) {
                    startPhotoZoom(imageUri);
                }

                break;
            case PHOTO_PICKED_WITH_DATA:
                // 照片的原始资源地址
                if (data != null) {
                    // The picker's list replaces addImages, so earlier camera photos remain only
                    // if the picker returns them.
                    ArrayList<String> filepath = data.getStringArrayListExtra("filepath");
                    addImages.clear();
                    for (int i = 0; i < filepath.size(); i++) {
                        addImages.add(filepath.get(i));
                    }
                    // Having exactly MAX_COUNT images turns off the add cell.
                    if (MAX_COUNT == addImages.size()) {
                        canAddImage = false;
                    }
                    imageAdpter.notifyDataSetChanged();
                }
                break;
            case CUT_PHOTO:
                Log.d(TAG, "CROP_BIG_PICTURE: data = " + data);
                // The media scan broadcast makes the new file visible to other apps, and filePath
                // is the same file the crop step wrote to.
                if (resultCode != 0 && imageUri != null) {
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(imageUri);
                    this.sendBroadcast(intent);
                    Log.d(TAG, "裁剪后的图片路径：" + filePath);
                    addImages.add(filePath);
                    if (MAX_COUNT == addImages.size()) {
                        canAddImage = false;
                    }
                    imageAdpter.notifyDataSetChanged();
                }
                break;
        }
    }


    /**
     * 使用系统当前日期加以调整作为照片的名称
     */
    private String getPhotoFileName() {
        // The name has one-second resolution, so two captures within the same second get the same
        // name.
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA);
        return dateFormat.format(date) + ".jpg";
    }

    public void startPhotoZoom(Uri uri) {
        // Asks a crop activity to edit the image at uri in place, returning no bitmap data and
        // writing a JPEG back to the same URI.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 设置裁剪
        intent.putExtra("crop", "true");
        intent.putExtra("scale", false);
        // Output goes to the input URI, so the cropped image overwrites the original file that
        // filePath points to.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat",
                Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        // Read and write grants let the crop app open and overwrite a FileProvider content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, CUT_PHOTO);
    }

    /**
     * 隐藏软键盘
     */
    private void hintKbTwo() {
        // Hides the soft keyboard only when an input method is active and a focused view with a
        // window token exists.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive() && getCurrentFocus() != null) {
            if (getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }
}
