// Stand-in for GalleryFinal's GalleryFinal (cn.finalteam.galleryfinal): opens a picker over the image files
// on the device (the app's external Pictures folder, then the shared Pictures and DCIM folders), newest
// first, each shown through the app's ImageLoader; the tapped file comes back through the callback.
package cn.finalteam.galleryfinal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import cn.finalteam.galleryfinal.model.PhotoInfo;
import cn.finalteam.galleryfinal.widget.GFImageView;

public class GalleryFinal {

    public interface OnHanlderResultCallback {
        void onHanlderSuccess(int requestCode, List<PhotoInfo> resultList);

        void onHanlderFailure(int requestCode, String errorMsg);
    }

    private static CoreConfig coreConfig;

    public static void init(CoreConfig config) {
        coreConfig = config;
    }

    /**
     * The FunctionConfig argument is ignored here, and the choice is offered as a dialog list of
     * scanned files, whereas the library opens its own picker screen shaped by that config.
     */
    public static void openGallerySingle(final int requestCode, FunctionConfig config, final OnHanlderResultCallback callback) {
        if (coreConfig == null || !(coreConfig.getContext() instanceof Activity)) {
            if (callback != null) {
                callback.onHanlderFailure(requestCode, "请先初始化GalleryFinal");
            }
            return;
        }
        final Activity activity = (Activity) coreConfig.getContext();
        final List<File> images = findImages(activity);
        if (images.isEmpty()) {
            if (callback != null) {
                callback.onHanlderFailure(requestCode, "没有找到图片");
            }
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        TextView title = new TextView(activity);
        title.setText("选择图片");
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        title.setPadding(pad, pad, pad, pad);
        title.setTextColor(0xFFFFFFFF);
        title.setBackgroundColor(coreConfig.getThemeConfig() == null ? 0xFF3F51B5 : coreConfig.getThemeConfig().getTitleBarBgColor());
        builder.setCustomTitle(title);
        builder.setAdapter(new ImageAdapter(activity, images), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PhotoInfo photo = new PhotoInfo();
                photo.setPhotoPath(images.get(which).getAbsolutePath());
                List<PhotoInfo> result = new ArrayList<>();
                result.add(photo);
                if (callback != null) {
                    callback.onHanlderSuccess(requestCode, result);
                }
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    private static List<File> findImages(Context context) {
        List<File> folders = new ArrayList<>();
        folders.add(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        folders.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        folders.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
        List<File> images = new ArrayList<>();
        for (File folder : folders) {
            collect(folder, images, 3);
        }
        Collections.sort(images, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        return images;
    }

    private static void collect(File folder, List<File> images, int depth) {
        File[] files = folder == null ? null : folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (file.isDirectory() && depth > 0) {
                collect(file, images, depth - 1);
            } else if (file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                    || name.endsWith(".gif") || name.endsWith(".webp") || name.endsWith(".bmp"))) {
                images.add(file);
            }
        }
    }

    private static class ImageAdapter extends BaseAdapter {
        private final Activity activity;
        private final List<File> images;
        private final int thumbSize;

        ImageAdapter(Activity activity, List<File> images) {
            this.activity = activity;
            this.images = images;
            thumbSize = (int) (64 * activity.getResources().getDisplayMetrics().density);
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row = new LinearLayout(activity);
            GFImageView thumb = new GFImageView(activity);
            row.addView(thumb, new LinearLayout.LayoutParams(thumbSize, thumbSize));
            TextView name = new TextView(activity);
            name.setText(images.get(position).getName());
            name.setPadding(thumbSize / 4, 0, 0, 0);
            row.addView(name);
            if (coreConfig.getImageLoader() != null) {
                coreConfig.getImageLoader().displayImage(activity, images.get(position).getAbsolutePath(),
                        thumb, null, thumbSize, thumbSize);
            }
            return row;
        }
    }
}
