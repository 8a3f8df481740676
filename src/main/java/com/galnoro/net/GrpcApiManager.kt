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
    private val SERVER_HOST = System.getProperty("mome.grpc.host", "status.device.example")
    private val SERVER_PORT = System.getProperty("mome.grpc.port", "10000").toInt()
    private val UPDATE_INTERVAL = 60000L
    private var channel: ManagedChannel? = null
    private var updateTimer = Timer()

    /**
     * Calling init again replaces channel and adds another schedule to the same timer.
     */
    fun init(context: Context) {
        channel = ManagedChannelBuilder.forAddress(SERVER_HOST, SERVER_PORT).usePlaintext().build();
        // First run after one second, then every 60000 ms; status is collected before each send.
        updateTimer.schedule(object : TimerTask() {
            override fun run() {
                StatusCollector.fetchStatus(context)
                sendDeviceStatus()
            }
        }, 1000L, UPDATE_INTERVAL)
    }

    fun sendDeviceStatus() {
        // Requires init to have run first, because channel stays null until then.
        GrpcTask(channel!!).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private class GrpcTask(private val channel: ManagedChannel) : AsyncTask<String, Void, Void>() {
        override fun doInBackground(vararg params: String?): Void? {
            try {
                // newStub is asynchronous, so replies arrive on gRPC threads after doInBackground
                // returns.
                var stub = ws.galnoro.device.statusGrpc.newStub(channel);
                stub.updateDeviceStatus(object : StreamObserver<GrpcWsDevice.UpdateDeviceStatusReply> {
                    override fun onError(t: Throwable?) {
                        Log.d("", "error")
                    }

                    override fun onNext(value: GrpcWsDevice.UpdateDeviceStatusReply?) {
                        Log.d("", value.toString())
                    }

                    override fun onCompleted() {
                    }

                }).onNext(StatusCollector.buildStatus())
            } catch (e: Exception) {
                // The stack trace is written into a string only and is not logged or rethrown.
                val sw = StringWriter()
                val pw = PrintWriter(sw)
                e.printStackTrace(pw)
                pw.flush()
            }
            return null
        }
    }
}
