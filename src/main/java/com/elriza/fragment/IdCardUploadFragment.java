/*
 * Lets the user fill five photo slots and then post all five images in one multipart request.
 * Tapping a slot opens the GalleryFinal picker with a callback bound to that slot. The callback
 * records the picked path in photoPaths and shows a preview. The submit button refuses to upload
 * while any slot is empty. Otherwise it shows a loading dialog and calls uploadIdCardImages, which
 * reads the user id and cookie from the fragment arguments. The server reply comes back on a
 * background thread and is handled on the UI thread; a success reply closes the host activity.
 */
package com.elriza.fragment;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.finalteam.galleryfinal.CoreConfig;
import cn.finalteam.galleryfinal.FunctionConfig;
import cn.finalteam.galleryfinal.GalleryFinal;
import cn.finalteam.galleryfinal.ThemeConfig;
import cn.finalteam.galleryfinal.model.PhotoInfo;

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

/**
 * 上传证件照
 */

public class IdCardUploadFragment extends CommonBase implements View.OnClickListener {

    /**
     * Content type given to each of the five image parts of the upload.
     */
    private static final MediaType IMAGE_MEDIA_TYPE = MediaType.parse("image/*");
    /**
     * Bundle keys that newInstance writes and uploadIdCardImages reads back when it sends the
     * request.
     */
    public static final String ARG_USER_ID = "userId";
    public static final String ARG_COOKIE = "cookie";

    /**
     * One client per fragment instance, used by every upload started from this screen.
     */
    private OkHttpClient httpClient = new OkHttpClient();
    /**
     * Created in initViews, shown in onClick just before the upload starts, and dismissed in both
     * network callbacks.
     */
    private Dialog uploadDialog;
    private String userId;
    private String cookie;

    /**
     * Tapping one of these five areas opens the picker for the slot with the same number; onClick
     * tells them apart by view id.
     */
    private LinearLayout photoLayout1;
    private LinearLayout photoLayout2;
    private LinearLayout photoLayout3;
    private LinearLayout photoLayout4;
    private LinearLayout photoLayout5;

    /**
     * Preview for each slot, filled by that slot's success callback once a photo is picked.
     */
    private ImageView photoPreview1;
    private ImageView photoPreview2;
    private ImageView photoPreview3;
    private ImageView photoPreview4;
    private ImageView photoPreview5;

    private Button submitButton;

    /**
     * Built in onCreateView and passed to every picker launch: camera, edit, square crop, rotate
     * and preview are on, and at most one photo can be picked each time.
     */
    FunctionConfig galleryConfig;
    /**
     * All five slots use this request code, so the result reaches the right slot through the
     * callback object passed to the picker, not through the code.
     */
    private final int REQUEST_CODE = 1001;
    /**
     * selectedPhotos only grows. photoPaths holds one entry per slot, in slot order; each
     * successful pick replaces that slot's entry, and an unfilled slot is null. The submit check
     * and the upload both go by photoPaths.
     */
    private List<PhotoInfo> selectedPhotos = new ArrayList<>();
    /**
     * Arrays.asList over a new String[5] yields five nulls. Copying it into an ArrayList gives a
     * list with a fixed size of five whose entries set(index, path) can replace.
     */
    private List<String> photoPaths = new ArrayList<>(Arrays.asList(new String[5]));

    /**
     * Slot 1 (index 0). The new picks are appended first, so the last element of selectedPhotos is
     * the newest one and its path fills the slot. For example, picking for slot 3 and then slot 1
     * leaves selectedPhotos with two items and photoPaths as [pathB, null, pathA, null, null].
     */
    private GalleryFinal.OnHanlderResultCallback photoCallback1 = new GalleryFinal.OnHanlderResultCallback() {
        @Override
        public void onHanlderSuccess(int i, List<PhotoInfo> list) {
            if (list != null) {
                selectedPhotos.addAll(list);
                photoPaths.set(0, selectedPhotos.get(selectedPhotos.size() - 1).getPhotoPath());
                ImageLoader.loadImageFull(getActivity(), selectedPhotos.get(selectedPhotos.size() - 1).getPhotoPath(), photoPreview1);
            }
        }

        @Override
        public void onHanlderFailure(int i, String s) {
            // The picker's failure text is shown as is. The toast is skipped when getActivity() is null.
            if (getActivity() != null) {
                Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Same as the first callback, but writes index 1 and previews in photoPreview2.
     */
    private GalleryFinal.OnHanlderResultCallback photoCallback2 = new GalleryFinal.OnHanlderResultCallback() {
        @Override
        public void onHanlderSuccess(int i, List<PhotoInfo> list) {
            if (list != null) {
                selectedPhotos.addAll(list);
                photoPaths.set(1, selectedPhotos.get(selectedPhotos.size() - 1).getPhotoPath());
                ImageLoader.loadImageFull(getActivity(), selectedPhotos.get(selectedPhotos.size() - 1).getPhotoPath(), photoPreview2);
            }
        }

        @Override
        public void onHanlderFailure(int i, String s) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Same pattern as the first callback, for index 2 and photoPreview3.
     */
    private GalleryFinal.OnHanlderResultCallback photoCallback3 = new GalleryFinal.OnHanlderResultCallback() {
        @Override
        public void onHanlderSuccess(int i, List<PhotoInfo> list) {
            if (list != null) {
                selectedPhotos.addAll(list);
                photoPaths.set(2, selectedPhotos.get(selectedPhotos.size() - 1).getPhotoPath());
                ImageLoader.loadImageFull(getActivity(), selectedPhotos.get(selectedPhotos.size() - 1).getPhotoPath(), photoPreview3);
            }
        }

        @Override
        public void onHanlderFailure(int i, String s) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Same pattern as the first callback, for index 3 and photoPreview4.
     */
    private GalleryFinal.OnHanlderResultCallback photoCallback4 = new GalleryFinal.OnHanlderResultCallback() {
        @Override
        public void onHanlderSuccess(int i, List<PhotoInfo> list) {
            if (list != null) {
                selectedPhotos.addAll(list);
                photoPaths.set(3, selectedPhotos.get(selectedPhotos.size() - 1).getPhotoPath());
                ImageLoader.loadImageFull(getActivity(), selectedPhotos.get(selectedPhotos.size() - 1).getPhotoPath(), photoPreview4);
            }
        }

        @Override
        public void onHanlderFailure(int i, String s) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Same pattern as the first callback, for index 4 and photoPreview5.
     */
    private GalleryFinal.OnHanlderResultCallback photoCallback5 = new GalleryFinal.OnHanlderResultCallback() {
        @Override
        public void onHanlderSuccess(int i, List<PhotoInfo> list) {
            if (list != null) {
                selectedPhotos.addAll(list);
                photoPaths.set(4, selectedPhotos.get(selectedPhotos.size() - 1).getPhotoPath());
                ImageLoader.loadImageFull(getActivity(), selectedPhotos.get(selectedPhotos.size() - 1).getPhotoPath(), photoPreview5);
            }
        }

        @Override
        public void onHanlderFailure(int i, String s) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Puts the user id and cookie into the arguments bundle. They are read only later, when the
     * upload runs.
     */
    public static IdCardUploadFragment newInstance(String userId, String cookie) {
        Bundle args = new Bundle();
        args.putString(ARG_USER_ID, userId);
        args.putString(ARG_COOKIE, cookie);
        IdCardUploadFragment idCardUploadFragment = new IdCardUploadFragment();
        idCardUploadFragment.setArguments(args);
        return idCardUploadFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are inflated and bound before the picker is configured, so the slot views and the
        // dialog exist before any click can arrive.
        View view = inflater.inflate(R.layout.fragment_qi_ta, container, false);
        initViews(view);
        ThemeConfig themeConfig = new ThemeConfig.Builder().build();
        galleryConfig = new FunctionConfig.Builder()
                .setEnableCamera(true)
                .setEnableEdit(true)
                .setEnableCrop(true)
                .setEnableRotate(true)
                .setCropSquare(true)
                .setEnablePreview(true)
                .setMutiSelectMaxSize(1)
                .build();
        ImageLoader imageLoader = new ImageLoader();
        // GalleryFinal is set up here with the shared galleryConfig and theme, before any slot can
        // be tapped, because onClick opens the picker through this global setup.
        GalleryFinal.init(new CoreConfig.Builder(getActivity(), imageLoader, themeConfig)
                .setFunctionConfig(galleryConfig)
                .build());
        return view;
    }

    /**
     * Binds the five slot areas, the five previews and the submit button. The fragment handles
     * every click in onClick.
     */
    private void initViews(View view) {
        photoLayout1 = (LinearLayout) view.findViewById(R.id.cb1);
        photoLayout1.setOnClickListener(this);

        photoLayout2 = (LinearLayout) view.findViewById(R.id.cb2);
        photoLayout2.setOnClickListener(this);

        photoLayout3 = (LinearLayout) view.findViewById(R.id.cb3);
        photoLayout3.setOnClickListener(this);

        photoLayout4 = (LinearLayout) view.findViewById(R.id.cb4);
        photoLayout4.setOnClickListener(this);

        photoLayout5 = (LinearLayout) view.findViewById(R.id.cb5);
        photoLayout5.setOnClickListener(this);

        photoPreview1 = (ImageView) view.findViewById(R.id.im1);
        photoPreview2 = (ImageView) view.findViewById(R.id.im2);
        photoPreview3 = (ImageView) view.findViewById(R.id.im3);
        photoPreview4 = (ImageView) view.findViewById(R.id.im4);
        photoPreview5 = (ImageView) view.findViewById(R.id.im5);

        submitButton = (Button) view.findViewById(R.id.button);
        submitButton.setOnClickListener(this);

        //提示框
        uploadDialog = DialogUtil.createLoadingDialog(getActivity(), "上传中");
    }

    //上传证件照
    private void uploadIdCardImages() {
        // The arguments are read at upload time, not at creation, and are stored in the fields
        // used for the request.
        userId = getArguments().getString(ARG_USER_ID);
        cookie = getArguments().getString(ARG_COOKIE);
        // Precondition: all five slots of photoPaths are filled, which onClick checks before
        // calling.
        File file1 = new File(photoPaths.get(0));
        File file2 = new File(photoPaths.get(1));
        File file3 = new File(photoPaths.get(2));
        File file4 = new File(photoPaths.get(3));
        File file5 = new File(photoPaths.get(4));

        MultipartBody multipartBody = null;
        if (file1 != null) {
            RequestBody image1 = RequestBody.create(IMAGE_MEDIA_TYPE, file1);
            RequestBody image2 = RequestBody.create(IMAGE_MEDIA_TYPE, file2);
            RequestBody image3 = RequestBody.create(IMAGE_MEDIA_TYPE, file3);
            RequestBody image4 = RequestBody.create(IMAGE_MEDIA_TYPE, file4);
            RequestBody image5 = RequestBody.create(IMAGE_MEDIA_TYPE, file5);

            // The form carries the user id, then the five files in slot order, all under the same
            // part name "Filedata", then option "1". The server can only tell the images apart by
            // their order.
            multipartBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("userId", userId)
                    .addFormDataPart("Filedata", file1.getName(), image1)
                    .addFormDataPart("Filedata", file2.getName(), image2)
                    .addFormDataPart("Filedata", file3.getName(), image3)
                    .addFormDataPart("Filedata", file4.getName(), image4)
                    .addFormDataPart("Filedata", file5.getName(), image5)
                    .addFormDataPart("option", "1")
                    .build();
        }

        // The cookie from the arguments is sent as the request header, and the multipart form is
        // posted to the ID-card upload endpoint.
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "img/uploadIdCard.do")
                .addHeader("cookie", cookie)
                .post(multipartBody)
                .build();

        // enqueue runs the call on an OkHttp worker thread, so each callback posts its UI work
        // through runOnUiThread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // When the fragment is no longer attached, the failure is dropped and the dialog
                // stays as it is.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (uploadDialog != null) {
                                uploadDialog.dismiss();
                            }
                            // getActivity() is tested again inside the Runnable because it runs later than
                            // the outer check.
                            if (getActivity() != null) {
                                ToastUtils.showToast(getActivity(), "连接失败");
                            }
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The dialog is dismissed before the status is checked, so it closes for every
                // HTTP response.
                if (uploadDialog != null) {
                    uploadDialog.dismiss();
                }

                if (response.isSuccessful()) {
                    // The body is read on the worker thread, because string() does I/O, and only
                    // the finished text is passed to the UI thread.
                    final String res = response.body().string();
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Both "code" and "message" are read with getString, so a
                                    // reply missing either one lands in the JSONException branch
                                    // and shows the generic data error.
                                    JSONObject jsonObject = new JSONObject(res);
                                    String code = jsonObject.getString("code");
                                    String msg = jsonObject.getString("message");
                                    // Code "0" shows the server message and finishes the host
                                    // activity. Any other code shows the message and leaves the
                                    // screen open, so the user can try again.
                                    if (code.equals("0")) {
                                        if (getActivity() != null) {
                                            ToastUtils.showToast(getActivity(), msg);
                                            getActivity().finish();
                                        }
                                    } else {
                                        if (getActivity() != null) {
                                            ToastUtils.showToast(getActivity(), msg);
                                        }
                                    }
                                } catch (JSONException e) {
                                    if (getActivity() != null) {
                                        ToastUtils.showToast(getActivity(), "服务器数据异常");
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });

    }

    @Override
    public void onClick(View view) {
        // The slot ids open the picker, each with its own callback. The submit id checks the slots
        // and then uploads.
        switch (view.getId()) {
            case R.id.cb1:
                GalleryFinal.openGallerySingle(REQUEST_CODE, galleryConfig, photoCallback1);
                break;
            case R.id.cb2:
                GalleryFinal.openGallerySingle(REQUEST_CODE, galleryConfig, photoCallback2);
                break;

            case R.id.cb3:
                GalleryFinal.openGallerySingle(REQUEST_CODE, galleryConfig, photoCallback3);
                break;

            case R.id.cb4:
                GalleryFinal.openGallerySingle(REQUEST_CODE, galleryConfig, photoCallback4);
                break;

            case R.id.cb5:
                GalleryFinal.openGallerySingle(REQUEST_CODE, galleryConfig, photoCallback5);
                break;

            case R.id.button:
                // contains(null) stays true while any slot is unfilled. For example, [p0, p1,
                // null, p3, p4] only shows the reminder toast and sends nothing.
                if (photoPaths.contains(null)) {
                    if (getActivity() != null) {
                        ToastUtils.showToast(getActivity(), "请上传必要的文件");
                    }
                } else {
                    // The dialog is shown before the asynchronous upload starts, so the callbacks
                    // always have something to dismiss.
                    uploadDialog.show();
                    uploadIdCardImages();
                }
                break;
            default:
                break;
        }
    }
}
