/*
 * Lets the user pick one image for each of five slots and uploads all five in a single multipart
 * POST to the ID-card upload endpoint. Each slot's layout opens GalleryFinal's single-pick gallery
 * with its own callback, which records the path in the shared five-element photoPaths list and
 * previews it in that slot's image view. newInstance must supply userId and cookie, and
 * onCreateView must run GalleryFinal.init before any slot is tapped. Submitting is refused while
 * any slot is empty. Otherwise a loading dialog is shown, uploadImages sends the form
 * asynchronously, and the JSON reply decides whether the host activity finishes.
 */
package com.elriza.fragment;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.finalteam.galleryfinal.GalleryFinal;

import com.elriza.config.ApiConstants;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.ImageLoader;
import com.elriza.utils.ToastUtils;
import com.elriza.yhb.CommonBase;
import com.elriza.yhb.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IdCardUploadFragment2 extends CommonBase implements View.OnClickListener{
    /**
     * Argument-bundle keys; newInstance writes them and uploadImages reads them back, so both must
     * use the same constants.
     */
    public static final String USER_ID_KEY = "userId";
    public static final String COOKIE_KEY = "cookie";
    /**
     * Filled from the arguments only when uploadImages runs, not at creation.
     */
    private String userId;
    private String cookie;
    private Button submitButton;

    /**
     * One client per fragment instance; it carries the single upload call.
     */
    private OkHttpClient httpClient = new OkHttpClient();
    /**
     * All five slots pass the same request code, so a result is routed to its slot by which
     * callback object receives it, not by this code.
     */
    private final int REQUEST_CODE = 1001;
    /**
     * Content type given to each of the five file parts.
     */
    private static final MediaType IMAGE_MEDIA_TYPE = MediaType.parse("image/*");
    /**
     * Built in onCreateView and passed to every openGallerySingle call; it is null until the view
     * has been created.
     */
    cn.finalteam.galleryfinal.FunctionConfig galleryConfig;
    private LinearLayout cardLayout1;
    private LinearLayout cardLayout2;
    private LinearLayout cardLayout3;
    private LinearLayout cardLayout4;
    private LinearLayout cardLayout5;
    private ImageView photoView1;
    private ImageView photoView2;
    private ImageView photoView3;
    private ImageView photoView4;
    private ImageView photoView5;
    /**
     * Grows with every successful pick across all slots; the callbacks read only its last element.
     */
    private List<cn.finalteam.galleryfinal.model.PhotoInfo> selectedPhotos = new ArrayList<>();
    /**
     * Holds exactly five entries, all null at first because new String[5] is null-filled, with
     * index i belonging to slot i+1. Copying into an ArrayList keeps set() usable, and only set()
     * is called, so the size stays five and contains(null) means some slot is still empty.
     */
    private List<String> photoPaths = new ArrayList<>(Arrays.asList(new String[5]));

    /**
     * Created once in initViews, shown on submit and dismissed from the upload callbacks.
     */
    private Dialog progressDialog;

    /**
     * Stores userId and cookie in the argument bundle, because uploadImages reads them through
     * getArguments() rather than from fields set here.
     */
    public static IdCardUploadFragment2 newInstance(String userId, String cookie) {

        Bundle args = new Bundle();

        args.putString(USER_ID_KEY, userId);
        args.putString(COOKIE_KEY, cookie);
        IdCardUploadFragment2 fragment = new IdCardUploadFragment2();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are bound before the gallery is configured; both happen on each view creation.
        View view = inflater.inflate(R.layout.fragment_yuan_ka, container, false);
        initViews(view);
        cn.finalteam.galleryfinal.ThemeConfig theme = new cn.finalteam.galleryfinal.ThemeConfig.Builder().build();
        // Single selection (max size 1) with camera, edit, square crop, rotate and preview
        // enabled; each slot therefore receives one photo per pick.
        galleryConfig = new cn.finalteam.galleryfinal.FunctionConfig.Builder()
                .setEnableCamera(true)
                .setEnableEdit(true)
                .setEnableCrop(true)
                .setEnableRotate(true)
                .setCropSquare(true)
                .setEnablePreview(true)
                .setMutiSelectMaxSize(1)
                .build();

        ImageLoader imageLoader = new ImageLoader();
        cn.finalteam.galleryfinal.CoreConfig coreConfig = new cn.finalteam.galleryfinal.CoreConfig.Builder(getActivity(), imageLoader, theme)
                .setFunctionConfig(galleryConfig).build();
        // Replaces GalleryFinal's global configuration every time the view is created; the gallery
        // cannot be opened before this call.
        GalleryFinal.init(coreConfig);
        return view;
    }

    private void initViews(View view){
        // Each of the five slot layouts and the submit button route clicks to this fragment's
        // onClick.
        cardLayout1 = (LinearLayout)view.findViewById(R.id.cb1);
        cardLayout1.setOnClickListener(this);
        cardLayout2 = (LinearLayout)view.findViewById(R.id.cb2);
        cardLayout2.setOnClickListener(this);
        cardLayout3 = (LinearLayout)view.findViewById(R.id.cb3);
        cardLayout3.setOnClickListener(this);
        cardLayout4 = (LinearLayout)view.findViewById(R.id.cb4);
        cardLayout4.setOnClickListener(this);
        cardLayout5 = (LinearLayout)view.findViewById(R.id.cb5);
        cardLayout5.setOnClickListener(this);
        photoView1 = (ImageView)view.findViewById(R.id.im1);
        photoView2 = (ImageView)view.findViewById(R.id.im2);
        photoView3 = (ImageView)view.findViewById(R.id.im3);
        photoView4 = (ImageView)view.findViewById(R.id.im4);
        photoView5 = (ImageView)view.findViewById(R.id.im5);
        submitButton = (Button)view.findViewById(R.id.button);
        submitButton.setOnClickListener(this);
        progressDialog = DialogUtil.createLoadingDialog(getActivity(), "上传中");
    }
    @Override
    public void onClick(View v) {
        // cb1 to cb5 map to photoCallback1 to photoCallback5. For example, tapping cb3 makes
        // photoCallback3 write index 2 of photoPaths and fill photoView3.
        switch (v.getId()){
            case R.id.cb1:
                GalleryFinal.openGallerySingle(REQUEST_CODE,galleryConfig,photoCallback1);
                break;
            case R.id.cb2:
                GalleryFinal.openGallerySingle(REQUEST_CODE,galleryConfig,photoCallback2);
                break;
            case R.id.cb3:
                GalleryFinal.openGallerySingle(REQUEST_CODE,galleryConfig,photoCallback3);
                break;
            case R.id.cb4:
                GalleryFinal.openGallerySingle(REQUEST_CODE,galleryConfig,photoCallback4);
                break;
            case R.id.cb5:
                GalleryFinal.openGallerySingle(REQUEST_CODE,galleryConfig,photoCallback5);
                break;
            case R.id.button:
                // Submitting needs a picked path in each of the five slots, because uploadImages
                // reads indices 0 to 4 without further checks.
                if(photoPaths.contains(null)){
                    if(getActivity() != null){
                        ToastUtils.showToast(getActivity(), "请上传必要的文件");
                    }
                    return;
                }
                // The dialog is shown before the asynchronous call starts, so the upload callbacks
                // are what hide it.
                progressDialog.show();
                uploadImages();
                break;
            default:
                        break;
        }
    }
    /**
     * Each slot callback stores the newest selected photo's path at the slot's own index in
     * photoPaths, replacing any earlier pick, and shows that photo in the slot's own image view.
     */
    private   GalleryFinal.OnHanlderResultCallback  photoCallback1 = new GalleryFinal.OnHanlderResultCallback() {
        @Override
        public void onHanlderSuccess(int reqeustCode, List<cn.finalteam.galleryfinal.model.PhotoInfo> resultList) {
            if(resultList != null) {
                // Logs the first result under the tag "xyz" before it is stored.
                Log.i("xyz", resultList.get(0).toString());
                selectedPhotos.addAll(resultList);
                // addAll appends, so the last element is always the photo just returned. Example:
                // after two picks for slot 1 and one for slot 2, selectedPhotos holds three
                // entries and index 2 is the slot-2 photo.
                photoPaths.set(0, selectedPhotos.get(selectedPhotos.size() - 1).getPhotoPath());
                ImageLoader.loadImageFull(getActivity(), selectedPhotos.get(selectedPhotos.size() - 1).getPhotoPath(), photoView1);
            }
        }

        @Override
        public void onHanlderFailure(int reqeustCode, String errorMsg) {
            // Shows the gallery's error text only while the fragment is attached; photoPaths is
            // left unchanged.
            if(getActivity() != null){
                Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Same steps as photoCallback1, but for index 1 and photoView2.
     */
    private   GalleryFinal.OnHanlderResultCallback  photoCallback2 = new GalleryFinal.OnHanlderResultCallback() {
        @Override
        public void onHanlderSuccess(int reqeustCode, List<cn.finalteam.galleryfinal.model.PhotoInfo> resultList) {
            if(resultList != null) {
                selectedPhotos.addAll(resultList);
                photoPaths.set(1, selectedPhotos.get(selectedPhotos.size() - 1).getPhotoPath());
                ImageLoader.loadImageFull(getActivity(), selectedPhotos.get(selectedPhotos.size() - 1).getPhotoPath(), photoView2);
            }
        }

        @Override
        public void onHanlderFailure(int reqeustCode, String errorMsg) {
            if(getActivity() != null){
                Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Same steps as photoCallback1, but for index 2 and photoView3.
     */
    private   GalleryFinal.OnHanlderResultCallback  photoCallback3 = new GalleryFinal.OnHanlderResultCallback() {
        @Override
        public void onHanlderSuccess(int reqeustCode, List<cn.finalteam.galleryfinal.model.PhotoInfo> resultList) {
            if(resultList != null) {
                selectedPhotos.addAll(resultList);
                photoPaths.set(2, selectedPhotos.get(selectedPhotos.size() - 1).getPhotoPath());
                ImageLoader.loadImageFull(getActivity(), selectedPhotos.get(selectedPhotos.size() - 1).getPhotoPath(), photoView3);
            }
        }

        @Override
        public void onHanlderFailure(int reqeustCode, String errorMsg) {
            if(getActivity() != null){
                Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Same steps as photoCallback1, but for index 3 and photoView4.
     */
    private   GalleryFinal.OnHanlderResultCallback  photoCallback4 = new GalleryFinal.OnHanlderResultCallback() {
        @Override
        public void onHanlderSuccess(int reqeustCode, List<cn.finalteam.galleryfinal.model.PhotoInfo> resultList) {
            if(resultList != null) {
                selectedPhotos.addAll(resultList);
                photoPaths.set(3, selectedPhotos.get(selectedPhotos.size() - 1).getPhotoPath());
                ImageLoader.loadImageFull(getActivity(), selectedPhotos.get(selectedPhotos.size() - 1).getPhotoPath(), photoView4);
            }
        }

        @Override
        public void onHanlderFailure(int reqeustCode, String errorMsg) {
            if(getActivity() != null){
                Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Same steps as photoCallback1, but for index 4 and photoView5.
     */
    private   GalleryFinal.OnHanlderResultCallback  photoCallback5 = new GalleryFinal.OnHanlderResultCallback() {
        @Override
        public void onHanlderSuccess(int reqeustCode, List<cn.finalteam.galleryfinal.model.PhotoInfo> resultList) {
            if(resultList != null) {
                selectedPhotos.addAll(resultList);
                photoPaths.set(4, selectedPhotos.get(selectedPhotos.size() - 1).getPhotoPath());
                ImageLoader.loadImageFull(getActivity(), selectedPhotos.get(selectedPhotos.size() - 1).getPhotoPath(), photoView5);
            }
        }

        @Override
        public void onHanlderFailure(int reqeustCode, String errorMsg) {
            if(getActivity() != null){
                Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Called only after onClick has confirmed that none of the five paths is null.
     */
    private void uploadImages(){
        // getArguments() is non-null only when the fragment was built through newInstance or had
        // arguments set.
        userId = getArguments().getString(USER_ID_KEY);
        cookie = getArguments().getString(COOKIE_KEY);

        // new File(String) throws NullPointerException for a null path, which is why the submit
        // check must run first.
        File file1 = new File(photoPaths.get(0));
        File file2 = new File(photoPaths.get(1));
        File file3 = new File(photoPaths.get(2));
        File file4 = new File(photoPaths.get(3));
        File file5 = new File(photoPaths.get(4));
        MultipartBody fileBody = null;
        if(file1 != null){
            RequestBody requestFile1 =
                    RequestBody.create(IMAGE_MEDIA_TYPE, file1);
            RequestBody requestFile2 =
                    RequestBody.create(IMAGE_MEDIA_TYPE, file2);
            RequestBody requestFile3 =
                    RequestBody.create(IMAGE_MEDIA_TYPE, file3);
            RequestBody requestFile4 =
                    RequestBody.create(IMAGE_MEDIA_TYPE, file4);
            RequestBody requestFile5 =
                    RequestBody.create(IMAGE_MEDIA_TYPE, file5);
            // All five files share the field name "Filedata", so the server can tell them apart
            // only by order: userId first, then slots 1 to 5, then option "2".
            fileBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("userId", userId)
                    .addFormDataPart("Filedata", file1.getName(), requestFile1)
                    .addFormDataPart("Filedata", file2.getName(), requestFile2)
                    .addFormDataPart("Filedata", file3.getName(), requestFile3)
                    .addFormDataPart("Filedata", file4.getName(), requestFile4)
                    .addFormDataPart("Filedata", file5.getName(), requestFile5)
                    .addFormDataPart("option", "2")
                    .build();
        }
        // The cookie from the arguments is sent as a raw header on this one request.
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "img/uploadIdCard.do")
                .addHeader("cookie", cookie)
                .post(fileBody)
                .build();
        // enqueue returns at once, and both callbacks run on an OkHttp worker thread rather than
        // the UI thread.
        httpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                // A network failure only hides the dialog; no message is shown.
                if(progressDialog != null){
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                // The dialog is hidden before the status check, so it closes on both successful
                // and unsuccessful HTTP responses.
                if(progressDialog != null){
                    progressDialog.dismiss();
                }
                if(response.isSuccessful()){
                    // The body is read here on the worker thread, because string() performs I/O.
                    // It is captured as final for the UI runnable.
                    final String body = response.body().string();
                    Activity activity = getActivity();
                    // If the fragment has detached, the reply is dropped without any message.
                    if(activity == null){
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject object = new JSONObject(body);
                                // optString yields "" for a missing key, so a reply without "code"
                                // takes the non-zero branch.
                                String code = object.optString("code");
                                String message = object.optString("message");
                                // On code "0" the server message is shown and getActivity().finish() is
                                // called. Other codes show the message and keep the screen open
                                // for another try.
                                if(code.equals("0")){
                                    if(getActivity() != null){
                                        ToastUtils.showToast(getActivity(), message);
                                        getActivity().finish();
                                    }
                                }else {
                                    if(getActivity() != null){
                                        ToastUtils.showToast(getActivity(), message);
                                    }
                                }
                            } catch (JSONException e) {
                                // Reached when the body is not a JSON object; a generic message
                                // replaces the server's text.
                                if(getActivity() != null){
                                    ToastUtils.showToast(getActivity(), "服务器数据异常");
                                }
                            }
                        }
                    });
                }
            }
        });
    }
}
