/*
 * Runs one media conversion as a foreground service and reports how it ends by broadcast.
 * onStartCommand reads a VideoConvertParam from the "param" extra and starts a HandlerThread; when
 * its looper is ready it calls startProcessing, which chooses an exporter, audio converter, video
 * saver or convert task by procMode. Their callbacks come in on worker threads and post to a
 * main-thread handler that fills the one shared broadcast Intent; each final state sets finished
 * and calls stopSelf. onDestroy sends the interrupted state if nothing finished, releases the
 * processors on the worker thread and then kills the whole process.
 */
package org.cynefen.slideshow.save;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import video.convert.export.VideoConvertTask;
import lib.media.video.convert.core.export.VideoSaver;
import app.audio.convert.AudioConverter;

import org.aurona.slideshow.save.SaveVideo;
import org.aurona.slideshow.save.VideoConvertParam;

/** 后台获取视频合成的信息
 *  convertAction 是action名字
 获取状态时候的信息 使用名为state的String进行
 state key值取出对应value 值代表状态，为int类型
 状态对应值
 stateProgress 进度时状态的值
 stateSuccess 视频合成事件结束后成功的值
 stateError；
 stateNoVideoTrack 
 stateAborted;
 stateUnsupportedFormat
 stateSaved;
 stateInterrupted
 KEY刷新进度值 为step 为int类型
 */
public class ConvertService extends Service {
    public static String convertAction = "org.cynefen.slideshow.convertservice";
    public static int stateProgress = 0;
    public static int stateSuccess = 1;
    public static int stateError = 2;
    public static int stateNoVideoTrack = 3;
    public static int stateAborted = 4;
    public static int stateUnsupportedFormat = 5;
    public static int stateSaved = 6;
    public static int stateInterrupted = 7;
    public static String channelId = "save";
    /**
     * Static, so it counts null-intent starts for the life of the process; only the process dying
     * resets it, which onDestroy forces.
     */
    static int nullIntentCount = 0;
    /**
     * This is the outgoing broadcast, not the command intent; every report reuses it, so extras
     * from earlier reports, such as step, stay on later ones.
     */
    Intent intent;
    VideoConvertParam convertParam = null;
    VideoExporter converter = null;
    SaveVideo saveVideo = null;
    private HandlerThread workThread;
    AudioConverter audioConverter = null;
    VideoSaver videoSaver = null;
    VideoConvertTask videoProcessor = null;
    /**
     * Passed to the saver and convert task as their cut offset; onStartCommand sets it to 0 before
     * processing starts.
     */
    int startOffset = 0;
    /**
     * Last percentage seen by the mode 3 and convert-task progress callbacks, used to drop repeats
     * before broadcastProgress.
     */
    int lastProgress = 0;
    /**
     * Set once a final state has been broadcast; onDestroy reads it to decide whether to report
     * stateInterrupted.
     */
    boolean finished = false;
    Handler handler = null;
    private Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    int videoWidth = 0;
    int videoHeight = 0;
    float aspectRatio = 1.0f;
    int lastReportedStep = -1;


    public ConvertService() {
        // A Handler built without a looper binds to the constructing thread, and the system
        // creates services on the main thread, so every broadcast posted through it is sent from
        // there, whichever worker thread reported.
        handler = new Handler();
    }

    /**
     * Stops and releases whichever processors still exist; onDestroy posts this to the worker
     * thread. The audio converter is swapped out under the lock, so this method and the audio
     * thread's own release in startProcessing never both release one instance.
     */
    private void releaseProcessors() {
        if (converter != null) {
            converter.cancel();
            converter = null;
        }
        AudioConverter ac;
        synchronized (this) {
            ac = audioConverter;
            audioConverter = null;
        }
        if (ac != null) {
            ac.stop();
            ac.release();
        }
        if (videoSaver != null) {
            videoSaver.cancel();
            videoSaver.release();
        }
        if (videoProcessor != null) {
            videoProcessor.cancelAudioCompose();
            videoProcessor.release();
        }
    }

    /**
     * Installed as the process-wide default handler. A crash on the worker thread becomes a
     * stateError broadcast and restores the earlier handler; a crash on any other thread is passed
     * to the earlier handler when there is one.
     */
    private void onThreadException(Thread t, Throwable ex) {
        if (workThread == t) {
            broadcastError();
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        } else if (previousHandler != null) {
            previousHandler.uncaughtException(t, ex);
        }
    }

    private void cleanup() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;

    }

    @Override
    public void onCreate() {
        super.onCreate();
        Notification notification;
        // Notification.Builder with a channel id is available from API 26; older versions get an
        // empty Notification. Id 1 is reused in onStartCommand, so both calls update the same
        // notification.
        if (Build.VERSION.SDK_INT >= 26) {
            notification = new Notification.Builder(this, channelId)
                    .setSmallIcon(android.R.drawable.stat_sys_download).build();
        } else {
            notification = new Notification();
        }
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
        startForeground(1, notification);
    }

    @Override
    public void onDestroy() {
        Log.e("ConvertService", "-----------ConvertService-onDestroy--------------");
        startOffset = 0;
        if (intent == null) {
            intent = new Intent(convertAction);
        }
        // finished is still false when no final broadcast ran, for example when the service is
        // stopped during a conversion, so listeners get stateInterrupted.
        if (!finished) {
            if (intent == null) {
                intent = new Intent(convertAction);
            }
            intent.putExtra("state", stateInterrupted);
            sendBroadcast(intent);
        }
        if (workThread != null) {
            // The release is posted to the worker looper so it runs on the thread that drives the
            // processors. quitSafely then lets that already-due message run before the loop ends,
            // whereas quit would discard it.
            new Handler(workThread.getLooper())
                    .post(() -> releaseProcessors());
            workThread.quitSafely();
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
            workThread = null;
        }
        stopForeground(true);
        super.onDestroy();
        // Ends the whole process after the stop, which also resets the static null-intent count.
        Process.killProcess(Process.myPid());
    }

    @Override
    public void onLowMemory() {

        Log.e("ConvertService", "onLowMemory !!!!!!");
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Notification notification;
        if (Build.VERSION.SDK_INT >= 26) {
            notification = new Notification.Builder(this, channelId)
                    .setSmallIcon(android.R.drawable.stat_sys_download).build();
        } else {
            notification = new Notification();
        }
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
        // This is repeated here so the service goes to the foreground on every start, not only
        // after onCreate.
        startForeground(1, notification);
        // A null intent is tolerated three times: counts 1, 2 and 3 ask for redelivery with
        // START_REDELIVER_INTENT. On the fourth, the service reports stateError, marks itself
        // finished and stops.
        if (intent == null) {
            nullIntentCount++;
            Log.e("Service", "onStartCommand intent is null !!!!!!!!!!!!!!");
            if (nullIntentCount < 4) {
                super.onStartCommand(intent, flags, startId);
                return START_REDELIVER_INTENT;
            } else {
                Intent in = new Intent(convertAction);
                in.putExtra("state", stateError);
                sendBroadcast(in);
                cleanup();
                finished = true;
                stopSelf();
                return START_NOT_STICKY;
            }
        } else {
            Log.e("ConvertService", "onStartCommand intent is not null !!!!!!!!!!!!!!");
        }
        finished = false;
        // this.intent becomes a fresh outgoing broadcast, while the parameter intent is the
        // command being read.
        this.intent = new Intent(convertAction);
        // The class loader is set before reading the extra so the Parcel can rebuild the
        // VideoConvertParam class.
        intent.setExtrasClassLoader(VideoConvertParam.class.getClassLoader());
        convertParam = intent.getParcelableExtra("param");
        // With no param there is nothing to convert, so the error is reported directly on this
        // thread instead of through the posted broadcastError.
        if (convertParam == null) {
            this.intent.putExtra("state", stateError);
            sendBroadcast(this.intent);
            cleanup();
            finished = true;
            stopSelf();
        } else {
            startOffset = 0;
            Log.e("ConvertService", "-----------call startDeal()---------------");
            videoWidth = convertParam.width;
            videoHeight = convertParam.height;
            // Float division: 1280 by 720 gives about 1.78, and a height of 0 gives Infinity or
            // NaN rather than an exception.
            aspectRatio = videoWidth * 1.0f / videoHeight;
            // Only the start that creates the worker begins processing, because onLooperPrepared
            // runs once, on the new thread, and calls startProcessing there. While a worker
            // exists, a later start only replaces convertParam, the size fields and the broadcast
            // intent.
            if (workThread == null) {
                workThread = new HandlerThread("deal") {
                    @Override
                    protected void onLooperPrepared() {
                        ConvertService.this.startProcessing();
                    }
                };
                // The current default handler is saved just before installing onThreadException,
                // so that handler can restore it or delegate to it.
                previousHandler = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler((t, ex) -> onThreadException(t, ex));
                workThread.start();
            }
        }
        super.onStartCommand(intent, flags, startId);
        return START_NOT_STICKY;
    }

    /**
     * Runs on the worker thread and dispatches by procMode: 0 exports video, 1 and 2 convert
     * audio, 3 uses VideoSaver, and any other value uses VideoConvertTask. Each path reports
     * through the broadcast methods, which post to the main thread.
     */
    private void startProcessing() {
        Log.e("ConvertService", "-----------setartDeal() run---------------");

        Log.e("ConvertService", "-----------saveVideo.startDeal()==0---------------");
        if (convertParam.procMode == 0) {
            Log.e("ConvertService", "-----------param.procMode==0---------------");
            converter = new VideoExporter(getApplicationContext(), convertParam);
            converter.setListener(new VideoExporter.ExportListener() {

                @Override
                public void onFinish(int result) {
                    broadcastSuccess();
                }

                @Override
                public void onProgress(float progress) {
                    // Progress arrives as a fraction, so 0.456 becomes 45 after the int cast;
                    // broadcastProgress drops it unless it is above the last value sent.
                    broadcastProgress((int) (progress * 100));
                }

                @Override
                public void onError(int error) {
                    broadcastError();
                }
            });
            if (converter.start() == -1) {
                broadcastError();
            }
        } else if (convertParam.procMode == 1 || convertParam.procMode == 2) {
            Log.e("ConvertService", "-----------param.procMode==1 || param.procMode==2---------------");
            AudioConverter.OutputFormat outFormat;
            if (convertParam.isMp3)
                outFormat = AudioConverter.OutputFormat.OUT_PUT_MP3;
            else
                outFormat = AudioConverter.OutputFormat.OUT_PUT_WAV;
            // The audio option is passed as a flag that is true for any nonzero value.
            audioConverter = new AudioConverter(convertParam.audioPath, convertParam.outputPath, outFormat, convertParam.audioOption != 0, convertParam.audioStart, convertParam.audioEnd);
            audioConverter.setContext(getApplicationContext());
            audioConverter.setListener(new AudioConverter.ConvertListener() {

                @Override
                public void onProgress(float progress) {
                    broadcastProgress((int) (progress * 100));
                }

                @Override
                public void onCancelled() {
                    broadcastError();
                }

                @Override
                public void onPrepareFailed() {
                    // The outcome of a failed prepare depends on the mode: mode 1 reports
                    // stateUnsupportedFormat and mode 2 reports stateSaved.
                    if (convertParam.procMode == 1)
                        broadcastUnsupportedFormat();
                    else
                        broadcastSaved();
                }

                @Override
                public void onNoAudioTrack() {
                    broadcastUnsupportedFormat();
                }

                @Override
                public void onFinished() {
                    broadcastSuccess();
                }
            });
            // If prepare() returns false, the else branch reports stateSaved for both audio modes.
            if (audioConverter.prepare()) {
                // start() runs on its own thread and its result is read after it returns. The
                // local ac keeps the instance even if releaseProcessors clears the field in the
                // meantime, and the lock makes sure only one side releases it.
                Thread th = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        AudioConverter ac = audioConverter;
                        if (ac != null) {
                            boolean isOk = ac.start();
                            synchronized (ConvertService.this) {
                                if (audioConverter != null)
                                    audioConverter.release();
                                audioConverter = null;
                            }
                            if (!isOk)
                                broadcastError();
                        }
                    }
                });
                th.start();
            } else
                broadcastSaved();
        } else if (convertParam.procMode == 3) {
            Log.e("ConvertService", "-----------setartSave video  param.procMode==3---------------");
            videoSaver = new VideoSaver(getApplicationContext(), convertParam);
            videoSaver.setCutOffset(startOffset);
            // In this listener onStart reports stateError and onPause reports stateSuccess. Each
            // ending path first releases the saver and clears the field, so releaseProcessors will
            // not release it again.
            videoSaver.setListener(new VideoSaver.ExportListener() {

                @Override
                public void onStart() {
                    Log.i("ConvertService", "-----------onMyRecorderCreateDecoderFailure---------------");
                    broadcastError();
                }

                @Override
                public void onPause() {
                    if (videoSaver != null) {
                        videoSaver.release();
                        videoSaver = null;
                    }
                    broadcastSuccess();
                }

                @Override
                public void onProgress(float progress) {
                    // The percentage is clamped to 0–99, so a progress of 1.0 gives 100 and is
                    // sent as 99, and completion shows only through the success state;
                    // lastProgress suppresses repeats of one value.
                    int p = (int) (progress * 100);
                    if (p < 0)
                        p = 0;
                    if (p >= 100)
                        p = 99;
                    if (p != lastProgress) {
                        lastProgress = p;
                        broadcastProgress(p);
                    }
                }

                @Override
                public void onFailure() {
                    if (videoSaver != null) {
                        videoSaver.release();
                        videoSaver = null;
                    }
                    broadcastError();
                }

                @Override
                public void onUnsupportedFormat() {
                    if (videoSaver != null) {
                        videoSaver.release();
                        videoSaver = null;
                    }
                    broadcastUnsupportedFormat();
                }

                @Override
                public void onNoVideoTrack() {
                    Log.i("ConvertService", "-----------onMyRecorderNoVideoTrack---------------");
                    if (videoSaver != null) {
                        videoSaver.release();
                        videoSaver = null;
                    }
                    // This case posts its own runnable to broadcast stateNoVideoTrack, with the
                    // same finish-and-stop steps as the shared broadcast methods.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (intent == null) {
                                intent = new Intent(convertAction);
                            }
                            intent.putExtra("state", stateNoVideoTrack);
                            sendBroadcast(intent);
                            cleanup();
                            finished = true;
                            stopSelf();
                        }
                    });
                }
            });
            if (videoSaver.prepare()) {// prepare finish, start synthesis
                if (videoSaver != null)
                    videoSaver.start();
            } else {
                broadcastError();
            }
        } else {
            Log.e("ConvertService", "-----------param.procMode  videoUtils3---------------");
            // Reached for every procMode other than 0 to 3; its listener maps callbacks to states
            // and clamps progress to 0–99 in the same way as the mode 3 saver.
            videoProcessor = new VideoConvertTask(getApplicationContext(), convertParam);
            videoProcessor.setCutOffset(startOffset);
            videoProcessor.setListener(new VideoConvertTask.ExportListener() {

                @Override
                public void onStart() {
                    Log.i("ConvertService", "-----------onMyRecorderCreateDecoderFailure---------------");
                    broadcastError();
                }

                @Override
                public void onPause() {
                    if (videoProcessor != null) {
                        videoProcessor.release();
                        videoProcessor = null;
                    }
                    broadcastSuccess();
                }

                @Override
                public void onProgress(float progress) {
                    int p = (int) (progress * 100);
                    if (p < 0) p = 0;
                    if (p >= 100) p = 99;
                    if (p != lastProgress) {
                        lastProgress = p;
                        broadcastProgress(p);
                    }
                }

                @Override
                public void onFailure() {
                    if (videoProcessor != null) {
                        videoProcessor.release();
                        videoProcessor = null;
                    }
                    broadcastError();
                }
            });
            if (videoProcessor != null) {
                videoProcessor.startExport();
            }
        }
    }

    /**
     * The final broadcasts share one pattern: on the main thread each sets state on the shared
     * intent, sends it, sets finished so onDestroy skips stateInterrupted, and calls stopSelf,
     * which leads to onDestroy. This one sends stateSaved.
     */
    private void broadcastSaved() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (intent == null) {
                    intent = new Intent(convertAction);
                }
                if (intent != null) {
                    intent.putExtra("state", stateSaved);
                    sendBroadcast(intent);
                    cleanup();
                    finished = true;
                    stopSelf();
                }
            }
        });
    }

    /**
     * Sends stateUnsupportedFormat through the same final steps.
     */
    private void broadcastUnsupportedFormat() {
        Log.i("ConvertService", "-----------onMyRecorderNotSupportVideoFormat---------------");
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (intent == null) {
                    intent = new Intent(convertAction);
                }
                if (intent != null) {
                    intent.putExtra("state", stateUnsupportedFormat);
                    sendBroadcast(intent);
                    cleanup();
                    finished = true;
                    stopSelf();
                }
            }
        });
    }

    /**
     * Sends stateSuccess; because the intent is reused, this broadcast still carries the last step
     * extra from progress reports.
     */
    private void broadcastSuccess() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (intent == null) {
                    intent = new Intent(convertAction);
                }
                if (intent != null) {
                    intent.putExtra("state", stateSuccess);
                    sendBroadcast(intent);
                    cleanup();
                    finished = true;
                    stopSelf();
                }
            }
        });
    }

    /**
     * Sends stateError; onThreadException also calls this from a crashing thread, and the post
     * still delivers it on the main thread.
     */
    private void broadcastError() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (intent == null) {
                    intent = new Intent(convertAction);
                }
                if (intent != null) {
                    intent.putExtra("state", stateError);
                    sendBroadcast(intent);
                    cleanup();
                    finished = true;
                    stopSelf();
                }
            }
        });
    }

    /**
     * This is posted to the main handler, like the terminal broadcasts.
     * Values must strictly increase, so 10, 12, 11 sends only 10 and 12.
     */
    private void broadcastProgress(final int p) {
        // lastReportedStep starts at -1, so the first report is sent even when it is 0.
        if (p > lastReportedStep) {
            lastReportedStep = p;
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (intent == null) intent = new Intent(convertAction);
                    if (intent != null) {
                        intent.putExtra("step", p);
                        intent.putExtra("state", stateProgress);
                        sendBroadcast(intent);
                    }
                }
            });
        }
    }
}
