/*
 * Runs a started Android service whose background thread repeatedly takes the latest camera frame
 * from NextData's shared holders, turns it into a rotated Bitmap and runs each active detector on
 * it. Each detection is drawn with a green box, saved as a JPEG under a dated per-type folder, and
 * uploaded to cloud storage one file at a time. Clients start and stop the thread with
 * startService and stopService intents. Through the binder they call setModule to add or retire
 * detectors, and suspend or resume to gate detection, which starts out suspended. The worker loop
 * applies detector changes on its next pass.
 */
package com.galnoro.cognition

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.YuvImage
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import com.galnoro.files.FileUtil
import com.galnoro.net.CloudStorageService.AliFile
import com.galnoro.net.CloudStorageService.FileTransferListener
import com.galnoro.util.GalnoroTimeUtils

import tordevex.NextData

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

class CognitionService : Service() {

    private var mBinder: CognitionServiceBinder? = null
    private var worker: CognitiveThread? = null

    /**
     * Only the START and STOP extras are accepted; an intent without the extra (CMD_NONE) or with
     * any other value throws. A null intent, as on a sticky restart, returns without starting the
     * worker.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if(intent == null){
            return Service.START_NOT_STICKY
        }
        when(intent.getIntExtra(COGNITION_SERVICE_CMD, CMD_NONE)){
            CMD_START->start()
            CMD_STOP->stop()
            else-> throw UnsupportedOperationException("Cannot start the service with illegal commands")
        }

        return Service.START_STICKY
    }

    /**
     * Each bind creates a new binder, but every binder returns this same service instance.
     */
    override fun onBind(intent: Intent?): IBinder {
        mBinder = CognitionServiceBinder()
        return mBinder!!
    }

    inner class CognitionServiceBinder: Binder(){
        val service: CognitionService
            get() = this@CognitionService
    }
    /**
     * A second START while a worker exists does nothing, so only one detection thread runs per
     * service instance.
     */
    private fun start(){
        if(worker != null){
            return
        }

        worker = CognitiveThread()
        worker!!.start()
    }
    /**
     * Only signals the thread, which exits after finishing its current pass and sleep. The
     * reference is dropped at once, so a later START can create a new thread while the old one
     * winds down.
     */
    private fun stop(){
        if(worker == null){
            return
        }

        worker!!.stopDetection()
        worker = null
    }

    /**
     * value is the key used in the worker's mDetectorMap.
     */
    enum class Modules(val value: String) {
        HELLO_KITTY("hellokitty"),
        BASKETBALL("basketball"),
        CAR("car"),
        NONE("")
    }
    /**
     * Each class belongs to one module, and setModule enables a module's detector when any of its
     * classes is true.
     */
    enum class Classes(val value: String, val module: Modules){
        TYPE_CAR("typeCar",Modules.CAR),

        TYPE_HANDSHAKE("typeHandshake", Modules.HELLO_KITTY),
        TYPE_WAVE("typeWave", Modules.HELLO_KITTY),
        TYPE_THUMB("typeThumb", Modules.HELLO_KITTY),

        TYPE_BASKETBALL("typeBasketball", Modules.BASKETBALL),

        TYPE_NONE("", Modules.NONE);
    }

    /**
     * Holds the enabled flag of each class, grouped by module. setModule fills every class with
     * false before applying requests, so its lookups never miss.
     */
    private val moduleEnableMap: HashMap<CognitionService.Modules, HashMap<CognitionService.Classes,Boolean>> = HashMap()

    inner class CognitiveThread: Thread(){
        // lastTimestamp and repeatedCount detect a stalled frame source; see nextBitmap.
        private var lastTimestamp: Long = 0
        private var repeatedCount: Int = 0
        // Cleared by stopDetection from another thread and checked once per loop pass.
        private val isRunning = AtomicBoolean(true)

        // setModule changes it on the main thread while this thread iterates it.
        val mDetectorMap: ConcurrentHashMap<String, IDet> = ConcurrentHashMap()

        // Set while one upload is in flight and cleared by both upload callbacks, after which the
        // next upload may start.
        var uploading = false
        fun stopDetection(){
            isRunning.set(false)
        }

        // Uploads one file at a time. Each callback re-enters this method, which lists the folder
        // again. Uploaded files are deleted, while a failed file stays on disk and is listed again
        // on the next pass, which waits RETRY_DELAY after a failure.
        internal fun uploadDetected(){
            // Saving a file during an upload does not start a second upload, because the success
            // callback lists the folder again and picks up new files.
            if(!isUploadDetected || uploading){
                return
            }

            // Keys are paths relative to the root folder, e.g.
            // detected/<prefix>/<date>/type_car/123.jpg.
            val detectedFiles: Map<String, File> = getDetectedFiles("", File(FileUtil.rootPath, "/detected/"))
            // Only the first entry is handled, because the loop returns after starting one upload;
            // HashMap order decides which file goes first.
            for((key, value) in detectedFiles){
                uploading = true
                AliFile.upload("mome-detected", value, key, key, object : FileTransferListener{
                    // The reported key is looked up in this pass's map, so the matching local file
                    // is deleted before the folder is listed again.
                    override fun onSuccess(key: String) {
                        detectedFiles[key]?.delete()
                        uploading = false
                        uploadDetected()
                    }

                    override fun onProcess(key: String, currSize: Long, totalSize: Long) {
                    }

                    override fun onFailed(key: String, message: String) {
                        uploading = false
                        // Retries are posted to the main looper after RETRY_DELAY (60 s), so they
                        // run on the main thread rather than the worker.
                        Handler(Looper.getMainLooper()).postDelayed({ uploadDetected() }, RETRY_DELAY)
                    }
                })
                return
            }
        }

        // Each directory level appends its own name plus "/" to the prefix before descending, and
        // each file appends its own name. A directory that cannot be listed, or a path that is
        // neither file nor directory, adds nothing.
        private fun getDetectedFiles(prefix: String, parent: File): Map<String, File>{
            if(parent.isDirectory){
                val files: Array<File> = parent.listFiles() ?: return emptyMap()
                var ret = HashMap<String, File>()
                for(file in files){
                    ret.putAll(getDetectedFiles(prefix + parent.name + "/", file))
                }
                return ret
            }
            else if(parent.isFile){
                return mapOf(Pair<String, File>(prefix + parent.name, parent))
            }

            return emptyMap()
        }

        // Returns null when there is no frame, when the frame is the same one as last time, or
        // when a dimension or the format is zero.
        private fun nextBitmap(): Bitmap?{
            val data = NextData.nextData.get()
            if(data != null){
                val width = NextData.nextWidth.get()
                val height = NextData.nextHeight.get()
                val format = NextData.nextFormat.get()
                val timestamp = NextData.nexTimestamp.get()
                // An unchanged timestamp means no new frame has arrived. On the 11th repeat in a
                // row (at least 2.2 s at DETECT_DELAY 200 ms), a "typeError" event is sent and the
                // count restarts.
                if(timestamp == lastTimestamp){
                    repeatedCount++
                    if(repeatedCount > 10){
                        DetectedReceiver.sendEvent(this@CognitionService, "typeError")
                        repeatedCount = 0
                    }
                    return null
                }
                else{
                    repeatedCount = 0
                }

                // The timestamp is recorded before the size check, so repeats of an invalid frame
                // still count toward the stall limit.
                lastTimestamp = timestamp

                if(width == 0 || height==0 || format == 0){
                    return null
                }

                val bitmap: Bitmap
                // BitmapFactory cannot decode raw NV21, so it is encoded to JPEG at quality 50 and
                // decoded back. Any other format is passed to BitmapFactory as already-encoded
                // image bytes.
                if(format == ImageFormat.NV21){
                    val image = YuvImage(data, format, width, height, null)
                    val stream = ByteArrayOutputStream()
                    val rect = Rect(0,0,width,height)
                    image.compressToJpeg(rect, 50, stream)
                    val buffer = stream.toByteArray()
                    bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.size)
                }
                else{
                    bitmap =  BitmapFactory.decodeByteArray(data, 0, data.size)
                }
                val matrix = Matrix()
                // A 90° clockwise rotation turns a 1920x1080 frame into 1080x1920.
                matrix.postRotate(90f)

                return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            }
            return null
        }

        // Draws a 4 px green rectangle on a mutable copy, so the detector's bitmap stays unmarked.
        // Each detection from a frame is saved as its own image with one box.
        private fun saveDetected(type: String, detectedObj: DetectedObject){
            if(!isSaveDetected){
                return
            }

            val bitmap = detectedObj.bitmap.copy(detectedObj.bitmap.config, true)
            val canvas = Canvas(bitmap)
            val drawable = ShapeDrawable(RectShape())
            drawable.setBounds(detectedObj.left, detectedObj.top, detectedObj.right, detectedObj.bottom)
            drawable.paint.style = Paint.Style.STROKE
            drawable.paint.strokeWidth = 4f
            drawable.paint.color = Color.parseColor("#009944")
            drawable.draw(canvas)

            // The first eight characters of tsToStr's output name the date folder.
            val dateString =  GalnoroTimeUtils.tsToStr(System.currentTimeMillis()).substring(0..7)
            // The folder layout is detected/<uploadPrefix>/<date>/<type>/, matching the keys that
            // uploadDetected builds.
            val detectedFolder = File(FileUtil.rootPath, "/detected/" + uploadPrefix + "/" + dateString + "/" + type + "/")
            if(!detectedFolder.isDirectory){
                detectedFolder.mkdirs()
            }
            val detectedFilePath = File(detectedFolder, "${System.currentTimeMillis()}.jpg")
            FileUtil.saveBitmap(bitmap, detectedFilePath.absolutePath)

            // Tries an upload on the worker thread after every save.
            uploadDetected()
        }

        override fun run() {
            // Files left from an earlier run are queued for upload before any detection.
            uploadDetected()
            val modelsDir = "${filesDir.absolutePath}/models"
            File(modelsDir).mkdirs()
            // Models are copied into filesDir/models on every worker start, before any detector is
            // initialized from that folder.
            copyModels(modelsDir)

            while (isRunning.get()){
                // detectors that are no longer required
                val dealloc = HashMap<String, IDet>()
                // Detectors that setModule marked as not required are released and removed here on
                // the worker thread, so release never overlaps detect.
                for(detector in mDetectorMap){
                    if(!detector.value.isRequired()){
                        dealloc[detector.key] = detector.value
                    }
                }

                for(detector in dealloc){
                    detector.value.release()
                    mDetectorMap.remove(detector.key)
                }

                // New detectors are initialized before their first detect. This also happens while
                // suspended, so setModule changes take effect during suspension.
                val alloc = HashMap<String, IDet>()
                for(det in mDetectorMap){
                    if(!det.value.isInitialized()){
                        alloc.put(det.key, det.value)
                    }
                }

                for(det in alloc){
                    det.value.init(modelsDir)
                }

                // While suspended, the loop repeats every SUSPEND_DELAY (1 s) without taking
                // frames.
                if(fSuspendDetect){
                    Thread.sleep(SUSPEND_DELAY)
                    continue
                }

                val bitmap = nextBitmap()
                if(bitmap != null){
                    // Every detector sees the same rotated bitmap, and setEvents runs after each
                    // detector's pass even when it found nothing.
                    for((_, det) in mDetectorMap) {
                        val detectedObjects = det.detect(bitmap)
                        for (i in detectedObjects.indices) {
                            val obj = detectedObjects[i]
                            // The folder name is typeName with a "type_" prefix, e.g. type_car for
                            // a typeName of car.
                            saveDetected("type_" + obj.typeName, obj)
                        }

                        det.setEvents(this@CognitionService)
                    }
                }

                // This gives at most about five passes per second, plus detection time.
                Thread.sleep(DETECT_DELAY)
            }
        }
    }

    /**
     * Copies each entry listed at the top level of the models asset folder into modelFolder under
     * the same name.
     */
    private fun copyModels(modelFolder: String){
        var files: Array<String>? = null
        try{
            files = assets.list("models")
        }
        catch (e: IOException){
            Log.e(TAG, e.message)
        }

        for(file in files!!){
            FileUtil.copyAsset(assets, "models/${file}", "${modelFolder}/${file}")
        }
    }

    companion object{
        private val TAG: String = CognitionService::class.java.simpleName
        private const val SUSPEND_DELAY = 1000L
        private const val DETECT_DELAY = 200L
        private const val RETRY_DELAY = 60000L

        /**
         * These flags are shared by every service instance. Detection begins suspended until
         * resume is called.
         */
        private var fSuspendDetect = true
        private var isSaveDetected = true
        private var isUploadDetected = true

        /**
         * Adds a folder level under detected/ for new saves; changing it affects only later saves.
         */
        var uploadPrefix: String = ""

        private const val COGNITION_SERVICE_CMD = "CognitionServiceCommands"
        private const val CMD_NONE = -1
        private const val CMD_START = 0
        private const val CMD_STOP = 1
        /**
         * Both helpers go through startService with a command extra, which onStartCommand
         * dispatches.
         */
        fun startService(context: Context){
            val intent = Intent(context, CognitionService::class.java)
            intent.putExtra(COGNITION_SERVICE_CMD, CMD_START)
            context.startService(intent)
        }

        fun stopService(context: Context){
            val intent = Intent(context, CognitionService::class.java)
            intent.putExtra(COGNITION_SERVICE_CMD, CMD_STOP)
            context.startService(intent)
        }
    }

    fun suspend(){
        fSuspendDetect = true
    }

    fun resume(){
        fSuspendDetect = false
    }

    /**
     * First makes sure every class has an entry, defaulting to false, so the !! lookups below
     * cannot miss. Requested flags then persist across calls. Example: {TYPE_WAVE: true} enables
     * HELLO_KITTY. A later {TYPE_WAVE: false} leaves no true class, so that detector is marked not
     * required and the worker releases it. With no worker running, the flags are still recorded
     * but no detector is created.
     */
    fun setModule(classMap: Map<Classes, Boolean>){
        for(cls in Classes.values()){
            val module = cls.module
            var moduleMap = moduleEnableMap.getOrPut(module){HashMap()}
            if(moduleMap[cls] == null){
                moduleMap[cls] = false
            }
        }
        for(entry in classMap){
            moduleEnableMap[entry.key.module]!![entry.key] = entry.value
        }

        for(module in Modules.values()){
            val map =  moduleEnableMap[module]!!
            val enabled = map.filterValues { it }
            if(enabled.isNotEmpty()){
                when(module){
                    Modules.HELLO_KITTY->{
                        // getOrPut keeps an existing detector instead of creating a new one.
                        worker?.mDetectorMap?.getOrPut(module.value){HelloKittyDet()}
                    }
                    Modules.BASKETBALL->{
                        worker?.mDetectorMap?.getOrPut(module.value){BasketballDet()}
                    }
                    Modules.CAR->{
                        worker?.mDetectorMap?.getOrPut(module.value){CarDet()}
                    }
                    else->{

                    }
                }
            }
            else{
                // Only marks the detector; the worker releases it on its next pass.
                worker?.mDetectorMap?.get(module.value)?.setNotRequired()
            }
        }
    }

    /**
     * Reflects only the suspend flag, not whether a worker thread is running.
     */
    fun isDetecting(): Boolean{
        return !fSuspendDetect
    }

}
