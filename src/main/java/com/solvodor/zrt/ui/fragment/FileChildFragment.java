/*
 * Lists the files of the capture directory (photos) or the record directory (videos), as the
 * boolean argument chooses, in a three-column grid grouped under day headers, newest first.
 * loadFiles reads the directory into the files field, and FileAdapter.setFiles turns that list
 * into sorted FileItems with a header inserted at each change of day; pulling to refresh repeats
 * both steps and redraws. Photo cells load through Glide. Video cells extract a middle frame on an
 * io thread after disposing any extraction left from the cell's previous binding, then show the
 * frame on the main thread. Tapping a file cell opens it with an ACTION_VIEW intent.
 */
package com.solvodor.zrt.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.solvodor.lib.util.Checks;
import com.solvodor.lib.util.Logger;
import com.solvodor.zrt.R;
import com.solvodor.zrt.util.DateUtil;
import com.solvodor.zrt.util.MediaStorage;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileChildFragment extends Fragment {

    private boolean showPhotos;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private List<File> files;

    /**
     * The flag travels in the arguments bundle, which the fragment manager keeps when it recreates
     * the fragment, and readArguments reads it back in onCreate.
     */
    public static FileChildFragment newInstance(boolean showPhotos) {
        FileChildFragment result = new FileChildFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean("photo", showPhotos);
        result.setArguments(bundle);

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments();
    }

    private void readArguments() {
        // Requires the bundle set by newInstance.
        showPhotos = getArguments().getBoolean("photo");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_file_child, container, false);
        Logger.debug("oncreate view");
        // Files are loaded before initViews because the adapter is built there from the files
        // field; this runs each time the view is created, so coming back to the page rescans the
        // directory.
        loadFiles();
        initViews(result);

        return result;
    }

    private void loadFiles() {
        String targetDirPath = showPhotos ? MediaStorage.getCaptureDir() : MediaStorage.getRecordDir();
        File targetDir = new File(targetDirPath);
        // When the directory is missing or unreadable, files keeps its previous value, which is
        // null on the first load.
        if (targetDir.exists() && targetDir.isDirectory() && targetDir.canRead()) {
            File[] listFiles = targetDir.listFiles();
            // An empty directory gives an empty list and so an empty grid.
            files = new ArrayList<File>();
            if (listFiles != null && listFiles.length > 0) {
                for (File file : listFiles) {
                    files.add(file);
                }
            }
        } else {
            Logger.error("can't read directory " + targetDirPath);
        }
    }

    private void initViews(View result) {
        // Each side of a cell gets half of dp_8, so neighbouring cells end up a full dp_8 apart
        // and the grid edges half of it.
        final int spacing = getResources().getDimensionPixelSize(R.dimen.dp_8);
        refreshLayout = (SwipeRefreshLayout) result.findViewById(R.id.id_refresh_srl);
        recyclerView = (RecyclerView) result.findViewById(R.id.id_fragment_child_rv);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(spacing / 2, spacing / 2, spacing / 2, spacing / 2);
            }
        });
        final FileAdapter adapter = new FileAdapter(files, getContext(), showPhotos);
        adapter.attachToRecyclerView(recyclerView);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh runs synchronously on the main thread: rescan, rebuild the items,
                // redraw, then stop the spinner.
                loadFiles();
                adapter.setFiles(files);
                adapter.notifyDataSetChanged();
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Adapter over one flat list that mixes header items and file items; positions index that list
     * directly, so headers take positions too.
     */
    static class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileViewHolder> {

        private Context context;
        /**
         * Rebuilt whole by setFiles; getItemCount, getItemViewType, binding and clicks all index
         * this list.
         */
        private List<FileItem> items;
        private final boolean showPhotos;

        public FileAdapter(List<File> files, Context context, boolean showPhotos) {
            this.context = context;
            this.showPhotos = showPhotos;
            setFiles(files);
        }

        public void attachToRecyclerView(RecyclerView recyclerView) {
            // date headers span the whole row
            GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // The 3 must match the column count given to GridLayoutManager below, so that
                    // a header fills a row by itself.
                    return items.get(position).isHeader ? 3 : 1;
                }
            };

            GridLayoutManager layoutManager = new GridLayoutManager(context, 3);
            layoutManager.setSpanSizeLookup(spanSizeLookup);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(this);
        }

        /**
         * Builds a new list instead of editing the old one, so callers must call
         * notifyDataSetChanged afterwards, as the refresh listener does.
         */
        public void setFiles(List<File> files) {
            items = new ArrayList<FileItem>();
            List<FileItem> toSort = new ArrayList<FileItem>();
            if (!Checks.isEmptyCollection(files)) {

                for (File file : files) {
                    FileItem item = new FileItem(false);
                    item.file = file;
                    // A file whose name does not parse keeps timestamp 0 and no title, so it sorts
                    // after every file with a positive timestamp.
                    parseFileInfo(file, item);
                    toSort.add(item);
                }

                Collections.sort(toSort, new Comparator<FileItem>() {
                    @Override
                    public int compare(FileItem o1, FileItem o2) {
                        // Swapped arguments give newest first; Long.compare avoids the overflow
                        // that subtracting two longs could cause.
                        return Long.compare(o2.timestamp, o1.timestamp);
                    }
                });

                // insert a header item before each new day
                FileItem lastHeader = new FileItem(true);
                // The starting header is never added; its timestamp of 0 only seeds the first
                // comparison. Files at 10:00 and 09:00 on one day and 20:00 the day before give:
                // header, file, file, header, file.
                for (FileItem item : toSort) {
                    if (!DateUtil.isSameDay(lastHeader.timestamp, item.timestamp)) {
                        lastHeader = new FileItem(true);
                        // A header carries the timestamp of the newest file of its day, which
                        // onBindViewHolder turns into a day and a month.
                        lastHeader.timestamp = item.timestamp;
                        items.add(lastHeader);
                    }
                    items.add(item);
                }
            }
        }

        // file names look like <title>_<timestamp>.<extension>
        private void parseFileInfo(File file, FileItem item) {
            try {
                String fileName = file.getName();
                if (!Checks.isEmptyString(fileName)) {
                    // For "clip_12345.mp4" the underscore is at index 4, the title is "clip", the
                    // substring from 5 to length minus one is "12345.mp", and cutting at the dot
                    // leaves 12345.
                    int indexUnderLine = fileName.indexOf("_");
                    // A name without an underscore leaves the item untouched.
                    if (indexUnderLine >= 0 && indexUnderLine < fileName.length()) {
                        final String title = fileName.substring(0, indexUnderLine);
                        String timeStamp = fileName.substring(indexUnderLine + 1, fileName.length() - 1);
                        if (timeStamp.contains(".")) {
                            timeStamp = timeStamp.substring(0, timeStamp.indexOf("."));
                        }
                        Logger.debug("parse :" + title + "," + timeStamp);
                        // A non-numeric part makes parseLong throw; the catch below then leaves
                        // timestamp and title as they were.
                        item.timestamp = Long.parseLong(timeStamp);
                        item.title = title;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            FileViewHolder result;
            // View type 0 is a day header and anything else a file cell, as getItemViewType gives.
            if (viewType == 0) {
                result = new TitleViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.adapter_item_title, parent, false));
            } else {
                result = new ImageViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.adapter_item, parent, false));
            }
            return result;
        }

        @Override
        public void onBindViewHolder(final FileViewHolder holder, int position) {
            final int viewType = getItemViewType(position);
            FileItem item = items.get(position);
            // Headers show the day of the month, plus a month name from R.array.month_array at the
            // index DateUtil.getMonth returns.
            if (viewType == 0) {
                TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
                int day = DateUtil.getDayOfMonth(item.timestamp);
                int month = DateUtil.getMonth(item.timestamp);
                titleViewHolder.dayText.setText(String.valueOf(day));
                titleViewHolder.monthText.setText(context.getResources().getStringArray(R.array.month_array)[month]);
            } else {
                final ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
                if (showPhotos) {
                    imageViewHolder.videoIcon.setVisibility(View.GONE);
                    // Glide takes the file itself here, so photo cells need no task of their own
                    // to cancel.
                    Glide.with(context).load(item.file).into(imageViewHolder.thumbnail);
                } else {
                    imageViewHolder.videoIcon.setVisibility(View.VISIBLE);
                    // A frame still coming for the file this row showed before is dropped.
                    if (imageViewHolder.thumbnailTask != null) {
                        imageViewHolder.thumbnailTask.dispose();
                    }
                    // the video thumbnail is the frame in the middle of the video
                    imageViewHolder.thumbnailTask = Observable.create(new ObservableOnSubscribe<Bitmap>() {
                        @Override
                        public void subscribe(ObservableEmitter<Bitmap> e) throws IOException {
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            try {
                                retriever.setDataSource(item.file.getAbsolutePath());
                                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                // Duration metadata is in milliseconds and getFrameAtTime takes
                                // microseconds: "10000" gives 10000 / 2 * 1000 = 5000000, the
                                // 5-second mark. Missing metadata makes parseInt throw, and the
                                // catch below reports that.
                                Bitmap bitmap = retriever.getFrameAtTime(Integer.parseInt(duration) / 2 * 1000);
                                if (bitmap != null) {
                                    e.onNext(bitmap);
                                } else {
                                    e.tryOnError(new IOException("no frame in " + item.file));
                                }
                            } catch (RuntimeException ex) {
                                // tryOnError drops the error of a task that a rebound row disposed
                                e.tryOnError(ex);
                            } finally {
                                // Released in finally, so the retriever is freed whether a frame
                                // was found, none was, or parsing failed.
                                retriever.release();
                            }
                        }
                    }).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeWith(new DisposableObserver() {
                                @Override
                                public void onNext(Object o) {
                                    // The holder captured here is the one bound at subscription;
                                    // disposing on rebind keeps a late frame out of a recycled
                                    // cell.
                                    showBitmap((Bitmap) o);
                                }

                                @Override
                                public void onError(Throwable e) {
                                    // an unreadable video shows no frame rather than an earlier one
                                    Glide.with(context).clear(imageViewHolder.thumbnail);
                                }

                                @Override
                                public void onComplete() {
                                }

                                public void showBitmap(Bitmap bitmap) {
                                    // Glide takes the decoded Bitmap directly and puts it into the
                                    // thumbnail view.
                                    Glide.with(context).load(bitmap).into(imageViewHolder.thumbnail);
                                }
                            });
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // 0 for a header, 1 for a file; onCreateViewHolder, onBindViewHolder and the click
            // handler all branch on these two values.
            return items.get(position).isHeader ? 0 : 1;
        }

        class TitleViewHolder extends FileViewHolder {
            TextView monthText;
            TextView dayText;

            public TitleViewHolder(View itemView) {
                super(itemView);
                dayText = (TextView) itemView.findViewById(R.id.id_adapter_item_title_day_tv);
                monthText = (TextView) itemView.findViewById(R.id.id_adapter_item_title_month_tv);
            }
        }

        /**
         * Keeps the pending frame extraction so that the next bind of this cell can dispose it.
         */
        class ImageViewHolder extends FileViewHolder {
            ImageView thumbnail;
            View videoIcon;
            Disposable thumbnailTask;


            public ImageViewHolder(View itemView) {
                super(itemView);
                thumbnail = (ImageView) itemView.findViewById(R.id.id_adapter_item_iv);
                videoIcon = itemView.findViewById(R.id.id_adapter_item_video_iv);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time rather than at bind, so it reflects
                        // moves since binding; only file cells (type 1) start an intent.
                        int position = ImageViewHolder.this.getAdapterPosition();
                        if (FileAdapter.this.getItemViewType(position) == 1) {
                            FileItem item = items.get(position);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            String type = showPhotos ? "image/*" : "video/*";
                            intent.setDataAndType(Uri.fromFile(item.file), type);
                            context.startActivity(intent);
                        }
                    }
                });
            }
        }

        class FileViewHolder extends RecyclerView.ViewHolder {
            public FileViewHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * One row of the grid: a header uses only the timestamp, while a file cell uses file,
         * timestamp and title.
         */
        class FileItem {
            long timestamp;
            String title;
            File file;
            boolean isHeader;

            public FileItem(boolean isHeader) {
                this.isHeader = isHeader;
            }
        }
    }
}
