/*
 * Sends this device's status to a gRPC server once a minute. init opens a plaintext channel and
 * schedules a Timer task. Each run first refreshes StatusCollector with the context, then calls
 * sendDeviceStatus, which runs a GrpcTask on the AsyncTask thread pool. That task opens a client
 * stream, writes one status and closes it. The channel set by init is shared with every task, so
 * init must run before sendDeviceStatus.
 */
package com.galnoro.net

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import com.galnoro.device.StatusCollector
import io.grpc.ManagedChannel
import io.grpc.ManagedChannelBuilder
import io.grpc.stub.StreamObserver
import java.io.PrintWriter
import java.io.StringWriter
import java.util.Timer
import java.util.TimerTask
import ws.galnoro.device.GrpcWsDevice

object GrpcApiManager {
    /**
     * Host and port can be overridden through system properties; a non-numeric port makes toInt
     * throw when the object initialises.
     */
    private val SERVER_HOST = System.getProperty("mome.grpc.host", "status.device.example")
    private val SERVER_PORT = System.getProperty("mome.grpc.port", "10000").toInt()
    /**
     * The period is in milliseconds; the first run waits 1000 ms.
     */
    private val UPDATE_INTERVAL = 60000L
    private var channel: ManagedChannel? = null
    private var updateTimer = Timer()

    fun init(context: Context) {
        channel = ManagedChannelBuilder.forAddress(SERVER_HOST, SERVER_PORT).usePlaintext().build();
        updateTimer.schedule(object : TimerTask() {
            override fun run() {
                StatusCollector.fetchStatus(context)
                sendDeviceStatus()
            }
        }, 1000L, UPDATE_INTERVAL)
    }

    /**
     * channel!! throws if init has not run yet.
     */
    fun sendDeviceStatus() {
        GrpcTask(channel!!).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private class GrpcTask(private val channel: ManagedChannel) : AsyncTask<String, Void, Void>() {
        override fun doInBackground(vararg params: String?): Void? {
            try {
                var stub = ws.galnoro.device.statusGrpc.newStub(channel);
                // Replies and errors from the server are only logged.
                stub.updateDeviceStatus(object : StreamObserver<GrpcWsDevice.UpdateDeviceStatusReply> {
                    override fun onError(t: Throwable?) {
                        Log.d("", "error")
                    }

                    override fun onNext(value: GrpcWsDevice.UpdateDeviceStatusReply?) {
                        Log.d("", value.toString())
                    }

                    override fun onCompleted() {
                    }

                }).apply {
                    // One status per call: the stream is then closed, and the server ends its side.
                    onNext(StatusCollector.buildStatus())
                    onCompleted()
                }
            } catch (e: Exception) {
                // The stack trace is written into a string and logged; the next tick sends again.
                val sw = StringWriter()
                val pw = PrintWriter(sw)
                e.printStackTrace(pw)
                pw.flush()
                Log.e("GrpcApiManager", sw.toString())
            }
            return null
        }
    }
}
