/*
 * Fetches an image over HTTP on an AsyncTask background thread. Back on the main thread, it either
 * hands the image to the system print framework or writes it straight to a one-page PDF file. For
 * printing, PrintBitmapAdapter reports a single photo page in onLayout, then in onWrite draws the
 * image scaled to fit and centered, using the attributes saved during layout. Outcomes are
 * reported through the optional PrintCallback, which every call site checks for null, and download
 * and I/O failures become onError messages.
 */
package com.mellerex.xbc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.pdf.PdfDocument;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络图片打印工具类
 * 用于从URL加载图片并打印
 */
public class NetworkImagePrintUtil {
    
    private static final String TAG = "NetworkImagePrintUtil";
    private Context context;
    /**
     * Optional listener; set it before starting a task, because every call site skips a null
     * callback.
     */
    private PrintCallback printCallback;
    
    /**
     * onSuccess comes only from direct PDF saving, onPrintDialogShown after print() is called,
     * onPrintJobSubmitted after the adapter has written its PDF, and onError from any failed step.
     */
    public interface PrintCallback {
        void onSuccess(String message);
        void onError(String error);
        void onPrintDialogShown(String message);
        void onPrintJobSubmitted(String message);
    }
    
    public NetworkImagePrintUtil(Context context) {
        this.context = context;
    }
    
    public void setPrintCallback(PrintCallback callback) {
        this.printCallback = callback;
    }
    
    /**
     * 异步加载网络图片并打印
     * @param imageUrl 图片URL
     * @param jobName 打印任务名称
     */
    public void printNetworkImage(String imageUrl, String jobName) {
        // Returns at once; the result arrives later through the callback, and no PDF path is
        // needed when printing.
        new ImageDownloadTask(imageUrl, jobName, false, null).execute();
    }
    
    /**
     * 异步加载网络图片并保存为PDF
     * @param imageUrl 图片URL
     * @param pdfPath PDF保存路径
     */
    public void saveNetworkImageAsPdf(String imageUrl, String pdfPath) {
        new ImageDownloadTask(imageUrl, "PDF导出", true, pdfPath).execute();
    }
    
    /**
     * 图片下载任务
     */
    private class ImageDownloadTask extends AsyncTask<Void, Void, Bitmap> {
        private String imageUrl;
        private String jobName;
        private boolean directSavePdf;
        private String pdfPath;
        /**
         * Set only when an IOException is caught; it stays null when the response downloads but
         * does not decode.
         */
        private String errorMessage;
        
        public ImageDownloadTask(String imageUrl, String jobName, boolean directSavePdf, String pdfPath) {
            this.imageUrl = imageUrl;
            this.jobName = jobName;
            this.directSavePdf = directSavePdf;
            this.pdfPath = pdfPath;
        }
        
        @Override
        protected Bitmap doInBackground(Void... voids) {
            // Runs off the main thread. decodeStream returns null for data it cannot decode, so a
            // null bitmap covers both network errors and non-image responses.
            Bitmap bitmap = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(imageUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                
                InputStream input = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(input);
                input.close();
                
            } catch (IOException e) {
                errorMessage = "下载图片失败: " + e.getMessage();
                XbcLog.e(TAG, errorMessage, e);
            } finally {
                if (connection != null) {
                    // Disconnecting in finally releases the connection whether or not reading
                    // succeeded.
                    connection.disconnect();
                }
            }
            return bitmap;
        }
        
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the main thread. A null bitmap falls back to a generic message when no
            // IOException text was captured.
            if (bitmap != null) {
                if (directSavePdf) {
                    // 直接保存为PDF
                    saveAsPdf(bitmap, pdfPath);
                } else {
                    // 显示打印对话框
                    showPrintDialog(bitmap, jobName);
                }
            } else {
                if (printCallback != null) {
                    printCallback.onError(errorMessage != null ? errorMessage : "图片下载失败");
                }
            }
        }
    }
    
    /**
     * 显示打印对话框
     */
    private void showPrintDialog(Bitmap bitmap, String jobName) {
        try {
            PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
            
            PrintDocumentAdapter adapter = new PrintBitmapAdapter(bitmap, jobName);
            PrintAttributes attributes = new PrintAttributes.Builder().build();
            
            // print() only starts the system flow and the adapter is asked for layout and pages
            // later, so the callback below means the dialog was requested, not that anything was
            // printed.
            printManager.print(jobName, adapter, attributes);
            
            if (printCallback != null) {
                printCallback.onPrintDialogShown("打印对话框已显示，请选择打印机或'保存为PDF'选项");
            }
        } catch (Exception e) {
            if (printCallback != null) {
                printCallback.onError("显示打印对话框失败: " + e.getMessage());
            }
        }
    }
    
    /**
     * 保存为PDF文件
     */
    private void saveAsPdf(Bitmap bitmap, String pdfPath) {
        try {
            PdfDocument document = new PdfDocument();
            
            // 创建PDF页面
            int pageWidth = bitmap.getWidth();
            int pageHeight = bitmap.getHeight();
            
            // 如果图片太大，缩放以适应A4纸
            float scale = 1.0f;
            // A4 is 595 x 842 PDF points. Larger images shrink by the smaller ratio to keep their
            // aspect: a 1000 x 500 bitmap gives scaleX 0.595 and scaleY 1.684, so scale 0.595 and
            // a 595 x 297 page (297.5 truncated). Smaller images keep their own size, and the page
            // matches them exactly.
            if (pageWidth > 595 || pageHeight > 842) {
                float scaleX = 595f / pageWidth;
                float scaleY = 842f / pageHeight;
                scale = Math.min(scaleX, scaleY);
                pageWidth = (int) (pageWidth * scale);
                pageHeight = (int) (pageHeight * scale);
            }
            
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo
                    .Builder(pageWidth, pageHeight, 1).create();
            PdfDocument.Page page = document.startPage(pageInfo);
            
            // 绘制图片
            Canvas canvas = page.getCanvas();
            // The canvas is scaled instead of the bitmap, so drawing the full bitmap at 0,0 fills
            // the reduced page.
            if (scale != 1.0f) {
                canvas.scale(scale, scale);
            }
            canvas.drawBitmap(bitmap, 0, 0, null);
            
            document.finishPage(page);
            
            // 保存PDF文件
            File file = new File(pdfPath);
            // Missing parent directories are created; if that fails, opening the stream throws and
            // the catch reports it.
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            
            // The stream closes through try-with-resources, and the document is closed in finally
            // whether or not writing succeeded.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                document.writeTo(fos);
            } finally {
                document.close();
            }
            
            if (printCallback != null) {
                printCallback.onSuccess("PDF已保存至: " + pdfPath);
            }
            
        } catch (IOException e) {
            if (printCallback != null) {
                printCallback.onError("保存PDF失败: " + e.getMessage());
            }
        }
    }
    
    /**
     * 图片打印适配器
     */
    private class PrintBitmapAdapter extends PrintDocumentAdapter {
        private Bitmap bitmap;
        private String documentName;
        /**
         * Captured in onLayout and read in onWrite, so onWrite depends on the framework calling
         * layout first.
         */
        private PrintAttributes printAttributes;
        
        public PrintBitmapAdapter(Bitmap bitmap, String documentName) {
            this.bitmap = bitmap;
            this.documentName = documentName;
        }
        
        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                           CancellationSignal cancellationSignal, LayoutResultCallback callback,
                           Bundle metadata) {
            // Stored before the cancel check, so the latest attributes are kept even when a layout
            // is cancelled.
            printAttributes = newAttributes;
            
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }
            
            PrintDocumentInfo info = new PrintDocumentInfo.Builder(documentName + ".pdf")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_PHOTO)
                    .setPageCount(1)
                    .build();
            
            // The second argument tells the framework the content changed whenever the attributes
            // differ, so it asks for a new write.
            callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
        }
        
        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                          CancellationSignal cancellationSignal, WriteResultCallback callback) {
            if (cancellationSignal.isCanceled()) {
                callback.onWriteCancelled();
                return;
            }
            
            try {
                // 创建PDF文档
                PrintedPdfDocument document = new PrintedPdfDocument(context, printAttributes);
                // A PrintedPdfDocument sizes its pages from the chosen paper and margins, so the
                // canvas below reflects the printer settings.
                PdfDocument.Page page = document.startPage(0);
                
                // 计算缩放比例以适应页面
                float scaleX = (float) page.getCanvas().getWidth() / bitmap.getWidth();
                float scaleY = (float) page.getCanvas().getHeight() / bitmap.getHeight();
                // Fit-inside scale. Example: with a 612 x 792 canvas and a 1224 x 792 bitmap,
                // scaleX is 0.5 and scaleY is 1.0, giving 0.5, so the image is drawn 612 x 396 and
                // centered at x 0, y 198.
                float scale = Math.min(scaleX, scaleY);
                
                // 居中绘制
                float x = (page.getCanvas().getWidth() - bitmap.getWidth() * scale) / 2;
                float y = (page.getCanvas().getHeight() - bitmap.getHeight() * scale) / 2;
                
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                // The translation is applied after the scale, so the offsets are in page units,
                // not bitmap pixels.
                matrix.postTranslate(x, y);
                
                page.getCanvas().drawBitmap(bitmap, matrix, null);
                document.finishPage(page);
                
                // 写入文件描述符
                FileOutputStream fos = new FileOutputStream(destination.getFileDescriptor());
                try {
                    document.writeTo(fos);
                } finally {
                    document.close();
                }
                
                // The requested ranges are not consulted; with a single page, ALL_PAGES is
                // reported.
                callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
                if (printCallback != null) {
                    printCallback.onPrintJobSubmitted("打印任务已提交");
                }
                
            } catch (IOException e) {
                // On IOException both the print framework and the PrintCallback are told of the
                // failure.
                callback.onWriteFailed(e.getMessage());
                if (printCallback != null) {
                    printCallback.onError("打印失败: " + e.getMessage());
                }
            }
        }
    }
}
