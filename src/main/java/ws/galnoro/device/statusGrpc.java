/*
 * Client and server bindings for the ws.galnoro.device.status gRPC service, whose three calls
 * carry protobuf-lite messages. Each call's method descriptor is built lazily and cached in a
 * volatile static field, and getServiceDescriptor collects all three into one service descriptor.
 * On the server side, statusImplBase.bindService pairs each descriptor with a MethodHandlers
 * instance keyed by a METHODID constant, and that instance routes incoming calls to the
 * overridable service methods. On the client side, three stub classes share a Channel and
 * CallOptions and start calls through ClientCalls; they differ only in whether a call blocks,
 * returns a future or reports to an observer.
 */
package ws.galnoro.device;

/**
 * gRPC stubs for the ws.galnoro.device.status service: UpdateDeviceStatus (bidirectional stream),
 * GetDeviceStatus (unary) and NotifyDeviceStatus (bidirectional stream).
 */
public final class statusGrpc {

    /**
     * The annotations and the service descriptor use this constant, but the three descriptor
     * builders repeat the same literal, so a rename must change both places.
     */
    public static final String SERVICE_NAME = "ws.galnoro.device.status";
    /**
     * These ids only select a branch in MethodHandlers.invoke and must stay distinct. They need
     * not follow descriptor order, because bindService explicitly pairs each id with its own
     * descriptor.
     */
    private static final int METHODID_GET_DEVICE_STATUS = 0;
    private static final int METHODID_UPDATE_DEVICE_STATUS = 1;
    private static final int METHODID_NOTIFY_DEVICE_STATUS = 2;
    /**
     * Volatile is needed for the double-checked locking below: a thread that reads a non-null
     * value is guaranteed to see the fully built descriptor.
     */
    private static volatile io.grpc.MethodDescriptor<GrpcWsDevice.DeviceStatus, GrpcWsDevice.UpdateDeviceStatusReply> getUpdateDeviceStatusMethod;
    private static volatile io.grpc.MethodDescriptor<GrpcWsDevice.GetDeviceStatusRequest, GrpcWsDevice.GetDeviceStatusReply> getGetDeviceStatusMethod;
    private static volatile io.grpc.MethodDescriptor<GrpcWsDevice.NotifyDeviceStatusRequest, GrpcWsDevice.NotifyDeviceStatusReply> getNotifyDeviceStatusMethod;
    /**
     * Built lazily by getServiceDescriptor under the same locking pattern as the method
     * descriptors.
     */
    private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

    /**
     * Private because the class only holds static members and nested stub types.
     */
    private statusGrpc() {
    }

    /**
     * The annotation records the full name ws.galnoro.device.status/UpdateDeviceStatus together
     * with the request, response and call type.
     */
    @io.grpc.stub.annotations.RpcMethod(
            fullMethodName = SERVICE_NAME + '/' + "UpdateDeviceStatus",
            requestType = GrpcWsDevice.DeviceStatus.class,
            responseType = GrpcWsDevice.UpdateDeviceStatusReply.class,
            methodType = io.grpc.MethodDescriptor.MethodType.BIDI_STREAMING)
    public static io.grpc.MethodDescriptor<GrpcWsDevice.DeviceStatus, GrpcWsDevice.UpdateDeviceStatusReply> getUpdateDeviceStatusMethod() {
        // A local copy means the common path, where the descriptor already exists, costs a single
        // volatile read.
        io.grpc.MethodDescriptor<GrpcWsDevice.DeviceStatus, GrpcWsDevice.UpdateDeviceStatusReply> getUpdateDeviceStatusMethod;
        if ((getUpdateDeviceStatusMethod = statusGrpc.getUpdateDeviceStatusMethod) == null) {
            // The second check inside the lock covers a thread that finished building while this
            // one waited; without it two distinct descriptors could be created.
            synchronized (statusGrpc.class) {
                if ((getUpdateDeviceStatusMethod = statusGrpc.getUpdateDeviceStatusMethod) == null) {
                    // Writes the field and the local in one statement. generateFullMethodName
                    // joins service and method with a slash, and each marshaller uses its
                    // message's default instance as the prototype for parsing.
                    statusGrpc.getUpdateDeviceStatusMethod = getUpdateDeviceStatusMethod =
                            io.grpc.MethodDescriptor.<GrpcWsDevice.DeviceStatus, GrpcWsDevice.UpdateDeviceStatusReply>newBuilder()
                                    .setType(io.grpc.MethodDescriptor.MethodType.BIDI_STREAMING)
                                    .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                                            "ws.galnoro.device.status", "UpdateDeviceStatus"))
                                    .setSampledToLocalTracing(true)
                                    .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                                            GrpcWsDevice.DeviceStatus.getDefaultInstance()))
                                    .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                                            GrpcWsDevice.UpdateDeviceStatusReply.getDefaultInstance()))
                                    .build();
                }
            }
        }
        return getUpdateDeviceStatusMethod;
    }

    /**
     * Unary call: the client sends exactly one request and gets exactly one reply.
     */
    @io.grpc.stub.annotations.RpcMethod(
            fullMethodName = SERVICE_NAME + '/' + "GetDeviceStatus",
            requestType = GrpcWsDevice.GetDeviceStatusRequest.class,
            responseType = GrpcWsDevice.GetDeviceStatusReply.class,
            methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
    public static io.grpc.MethodDescriptor<GrpcWsDevice.GetDeviceStatusRequest, GrpcWsDevice.GetDeviceStatusReply> getGetDeviceStatusMethod() {
        io.grpc.MethodDescriptor<GrpcWsDevice.GetDeviceStatusRequest, GrpcWsDevice.GetDeviceStatusReply> getGetDeviceStatusMethod;
        // Same lock-free first check, class lock and re-check as getUpdateDeviceStatusMethod.
        if ((getGetDeviceStatusMethod = statusGrpc.getGetDeviceStatusMethod) == null) {
            synchronized (statusGrpc.class) {
                if ((getGetDeviceStatusMethod = statusGrpc.getGetDeviceStatusMethod) == null) {
                    statusGrpc.getGetDeviceStatusMethod = getGetDeviceStatusMethod =
                            io.grpc.MethodDescriptor.<GrpcWsDevice.GetDeviceStatusRequest, GrpcWsDevice.GetDeviceStatusReply>newBuilder()
                                    .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
                                    .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                                            "ws.galnoro.device.status", "GetDeviceStatus"))
                                    .setSampledToLocalTracing(true)
                                    .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                                            GrpcWsDevice.GetDeviceStatusRequest.getDefaultInstance()))
                                    .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                                            GrpcWsDevice.GetDeviceStatusReply.getDefaultInstance()))
                                    .build();
                }
            }
        }
        return getGetDeviceStatusMethod;
    }

    /**
     * Bidirectional call: both sides may send any number of messages on the same stream.
     */
    @io.grpc.stub.annotations.RpcMethod(
            fullMethodName = SERVICE_NAME + '/' + "NotifyDeviceStatus",
            requestType = GrpcWsDevice.NotifyDeviceStatusRequest.class,
            responseType = GrpcWsDevice.NotifyDeviceStatusReply.class,
            methodType = io.grpc.MethodDescriptor.MethodType.BIDI_STREAMING)
    public static io.grpc.MethodDescriptor<GrpcWsDevice.NotifyDeviceStatusRequest, GrpcWsDevice.NotifyDeviceStatusReply> getNotifyDeviceStatusMethod() {
        io.grpc.MethodDescriptor<GrpcWsDevice.NotifyDeviceStatusRequest, GrpcWsDevice.NotifyDeviceStatusReply> getNotifyDeviceStatusMethod;
        // Same double-checked lazy build as the other two descriptor getters.
        if ((getNotifyDeviceStatusMethod = statusGrpc.getNotifyDeviceStatusMethod) == null) {
            synchronized (statusGrpc.class) {
                if ((getNotifyDeviceStatusMethod = statusGrpc.getNotifyDeviceStatusMethod) == null) {
                    statusGrpc.getNotifyDeviceStatusMethod = getNotifyDeviceStatusMethod =
                            io.grpc.MethodDescriptor.<GrpcWsDevice.NotifyDeviceStatusRequest, GrpcWsDevice.NotifyDeviceStatusReply>newBuilder()
                                    .setType(io.grpc.MethodDescriptor.MethodType.BIDI_STREAMING)
                                    .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                                            "ws.galnoro.device.status", "NotifyDeviceStatus"))
                                    .setSampledToLocalTracing(true)
                                    .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                                            GrpcWsDevice.NotifyDeviceStatusRequest.getDefaultInstance()))
                                    .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                                            GrpcWsDevice.NotifyDeviceStatusReply.getDefaultInstance()))
                                    .build();
                }
            }
        }
        return getNotifyDeviceStatusMethod;
    }

    /**
     * Creates a new async stub that supports all call types for the service
     */
    public static statusStub newStub(io.grpc.Channel channel) {
        // Each call wraps the given channel with default CallOptions. Nothing here shuts the
        // channel down, so the caller keeps that responsibility.
        return new statusStub(channel);
    }

    /**
     * Creates a new blocking-style stub that supports unary and streaming output calls on the service
     */
    public static statusBlockingStub newBlockingStub(
            io.grpc.Channel channel) {
        return new statusBlockingStub(channel);
    }

    /**
     * Creates a new ListenableFuture-style stub that supports unary calls on the service
     */
    public static statusFutureStub newFutureStub(
            io.grpc.Channel channel) {
        return new statusFutureStub(channel);
    }

    /**
     * Returns the service descriptor, building it on first use
     */
    public static io.grpc.ServiceDescriptor getServiceDescriptor() {
        // Reads the volatile field once. The common path then returns without taking the lock.
        io.grpc.ServiceDescriptor result = serviceDescriptor;
        if (result == null) {
            synchronized (statusGrpc.class) {
                result = serviceDescriptor;
                if (result == null) {
                    // The three getters lock on the same class monitor while this thread already
                    // holds it. Java monitors are reentrant, so this cannot deadlock.
                    serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
                            .addMethod(getUpdateDeviceStatusMethod())
                            .addMethod(getGetDeviceStatusMethod())
                            .addMethod(getNotifyDeviceStatusMethod())
                            .build();
                }
            }
        }
        return result;
    }

    /**
     * Implementing all four ServerCalls interfaces lets one class be handed to either
     * asyncUnaryCall or asyncBidiStreamingCall. bindService uses only the unary and bidi paths.
     */
    private static final class MethodHandlers<Req, Resp> implements
            io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
            io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
            io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
            io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
        private final statusImplBase serviceImpl;
        /**
         * Fixed at construction; it decides which invoke branch runs for every call on this
         * handler.
         */
        private final int methodId;

        MethodHandlers(statusImplBase serviceImpl, int methodId) {
            this.serviceImpl = serviceImpl;
            this.methodId = methodId;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
            // Only the get id is valid for the single-request form. An instance bound under any
            // other id fails loudly with AssertionError instead of misrouting the request.
            switch (methodId) {
                case METHODID_GET_DEVICE_STATUS:
                    serviceImpl.getDeviceStatus((GrpcWsDevice.GetDeviceStatusRequest) request,
                            (io.grpc.stub.StreamObserver<GrpcWsDevice.GetDeviceStatusReply>) responseObserver);
                    break;
                default:
                    throw new AssertionError();
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public io.grpc.stub.StreamObserver<Req> invoke(
                io.grpc.stub.StreamObserver<Resp> responseObserver) {
            // The observer returned by the service becomes the sink for messages from the client,
            // and replies go out through responseObserver. For example, id 2 routes to
            // notifyDeviceStatus.
            switch (methodId) {
                case METHODID_UPDATE_DEVICE_STATUS:
                    return (io.grpc.stub.StreamObserver<Req>) serviceImpl.updateDeviceStatus(
                            (io.grpc.stub.StreamObserver<GrpcWsDevice.UpdateDeviceStatusReply>) responseObserver);
                case METHODID_NOTIFY_DEVICE_STATUS:
                    return (io.grpc.stub.StreamObserver<Req>) serviceImpl.notifyDeviceStatus(
                            (io.grpc.stub.StreamObserver<GrpcWsDevice.NotifyDeviceStatusReply>) responseObserver);
                default:
                    throw new AssertionError();
            }
        }
    }

    /**
     * Base class for the server implementation of the service status
     */
    public static abstract class statusImplBase implements io.grpc.BindableService {

        /**
         * Bidirectional stream of device status updates
         */
        public io.grpc.stub.StreamObserver<GrpcWsDevice.DeviceStatus> updateDeviceStatus(
                io.grpc.stub.StreamObserver<GrpcWsDevice.UpdateDeviceStatusReply> responseObserver) {
            // By default the call is closed at once with UNIMPLEMENTED status; a server subclass
            // overrides this to handle the stream.
            return io.grpc.stub.ServerCalls.asyncUnimplementedStreamingCall(getUpdateDeviceStatusMethod(), responseObserver);
        }

        /**
         * Queries the status of a device
         */
        public void getDeviceStatus(GrpcWsDevice.GetDeviceStatusRequest request,
                                    io.grpc.stub.StreamObserver<GrpcWsDevice.GetDeviceStatusReply> responseObserver) {
            // Replies UNIMPLEMENTED unless overridden.
            io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetDeviceStatusMethod(), responseObserver);
        }

        /**
         * Bidirectional stream of device status notifications
         */
        public io.grpc.stub.StreamObserver<GrpcWsDevice.NotifyDeviceStatusRequest> notifyDeviceStatus(
                io.grpc.stub.StreamObserver<GrpcWsDevice.NotifyDeviceStatusReply> responseObserver) {
            // Replies UNIMPLEMENTED unless overridden.
            return io.grpc.stub.ServerCalls.asyncUnimplementedStreamingCall(getNotifyDeviceStatusMethod(), responseObserver);
        }

        @Override
        public final io.grpc.ServerServiceDefinition bindService() {
            // Final so subclasses cannot change the wiring. Each addMethod must pair a descriptor
            // with its matching id: getGetDeviceStatusMethod with METHODID_GET_DEVICE_STATUS (0)
            // reaches the unary invoke, and the two bidi descriptors reach the streaming invoke.
            return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
                    .addMethod(
                            getUpdateDeviceStatusMethod(),
                            io.grpc.stub.ServerCalls.asyncBidiStreamingCall(
                                    new MethodHandlers<
                                            GrpcWsDevice.DeviceStatus,
                                            GrpcWsDevice.UpdateDeviceStatusReply>(
                                            this, METHODID_UPDATE_DEVICE_STATUS)))
                    .addMethod(
                            getGetDeviceStatusMethod(),
                            io.grpc.stub.ServerCalls.asyncUnaryCall(
                                    new MethodHandlers<
                                            GrpcWsDevice.GetDeviceStatusRequest,
                                            GrpcWsDevice.GetDeviceStatusReply>(
                                            this, METHODID_GET_DEVICE_STATUS)))
                    .addMethod(
                            getNotifyDeviceStatusMethod(),
                            io.grpc.stub.ServerCalls.asyncBidiStreamingCall(
                                    new MethodHandlers<
                                            GrpcWsDevice.NotifyDeviceStatusRequest,
                                            GrpcWsDevice.NotifyDeviceStatusReply>(
                                            this, METHODID_NOTIFY_DEVICE_STATUS)))
                    .build();
        }
    }

    /**
     * ListenableFuture-style stub that supports unary calls on the service
     */
    public static final class statusFutureStub extends io.grpc.stub.AbstractStub<statusFutureStub> {
        /**
         * Private; instances come only from newFutureStub or from build.
         */
        private statusFutureStub(io.grpc.Channel channel) {
            super(channel);
        }

        private statusFutureStub(io.grpc.Channel channel,
                                 io.grpc.CallOptions callOptions) {
            super(channel, callOptions);
        }

        /**
         * AbstractStub calls this from its with methods, such as withDeadline, to produce a copy
         * that carries the changed CallOptions.
         */
        @Override
        protected statusFutureStub build(io.grpc.Channel channel,
                                         io.grpc.CallOptions callOptions) {
            return new statusFutureStub(channel, callOptions);
        }

        /**
         * Queries the status of a device
         */
        public com.google.common.util.concurrent.ListenableFuture<GrpcWsDevice.GetDeviceStatusReply> getDeviceStatus(
                GrpcWsDevice.GetDeviceStatusRequest request) {
            // A new ClientCall is created for each invocation. The returned future completes with
            // the reply or fails with the call's status.
            return io.grpc.stub.ClientCalls.futureUnaryCall(
                    getChannel().newCall(getGetDeviceStatusMethod(), getCallOptions()), request);
        }
    }

    /**
     * Blocking-style stub that supports unary calls on the service
     */
    public static final class statusBlockingStub extends io.grpc.stub.AbstractStub<statusBlockingStub> {
        /**
         * Private; instances come only from newBlockingStub or from build.
         */
        private statusBlockingStub(io.grpc.Channel channel) {
            super(channel);
        }

        private statusBlockingStub(io.grpc.Channel channel,
                                   io.grpc.CallOptions callOptions) {
            super(channel, callOptions);
        }

        @Override
        protected statusBlockingStub build(io.grpc.Channel channel,
                                           io.grpc.CallOptions callOptions) {
            return new statusBlockingStub(channel, callOptions);
        }

        /**
         * Queries the status of a device
         */
        public GrpcWsDevice.GetDeviceStatusReply getDeviceStatus(GrpcWsDevice.GetDeviceStatusRequest request) {
            // Blocks the calling thread until the reply arrives; a failed call surfaces as a
            // StatusRuntimeException.
            return io.grpc.stub.ClientCalls.blockingUnaryCall(
                    getChannel(), getGetDeviceStatusMethod(), getCallOptions(), request);
        }
    }

    /**
     * Async stub that supports all call types for the service
     */
    public static final class statusStub extends io.grpc.stub.AbstractStub<statusStub> {
        /**
         * Private; instances come only from newStub or from build.
         */
        private statusStub(io.grpc.Channel channel) {
            super(channel);
        }

        private statusStub(io.grpc.Channel channel,
                           io.grpc.CallOptions callOptions) {
            super(channel, callOptions);
        }

        @Override
        protected statusStub build(io.grpc.Channel channel,
                                   io.grpc.CallOptions callOptions) {
            return new statusStub(channel, callOptions);
        }

        /**
         * Bidirectional stream of device status updates
         */
        public io.grpc.stub.StreamObserver<GrpcWsDevice.DeviceStatus> updateDeviceStatus(
                io.grpc.stub.StreamObserver<GrpcWsDevice.UpdateDeviceStatusReply> responseObserver) {
            // Returns at once with an observer for sending DeviceStatus messages, while replies
            // arrive on responseObserver. The caller ends its side of the stream with onCompleted.
            return io.grpc.stub.ClientCalls.asyncBidiStreamingCall(
                    getChannel().newCall(getUpdateDeviceStatusMethod(), getCallOptions()), responseObserver);
        }

        /**
         * Queries the status of a device
         */
        public void getDeviceStatus(GrpcWsDevice.GetDeviceStatusRequest request,
                                    io.grpc.stub.StreamObserver<GrpcWsDevice.GetDeviceStatusReply> responseObserver) {
            // Returns immediately; the single reply, or an error, is delivered to
            // responseObserver.
            io.grpc.stub.ClientCalls.asyncUnaryCall(
                    getChannel().newCall(getGetDeviceStatusMethod(), getCallOptions()), request, responseObserver);
        }

        /**
         * Bidirectional stream of device status notifications
         */
        public io.grpc.stub.StreamObserver<GrpcWsDevice.NotifyDeviceStatusRequest> notifyDeviceStatus(
                io.grpc.stub.StreamObserver<GrpcWsDevice.NotifyDeviceStatusReply> responseObserver) {
            // Same pattern as updateDeviceStatus, but on the NotifyDeviceStatus stream and with
            // its own message types.
            return io.grpc.stub.ClientCalls.asyncBidiStreamingCall(
                    getChannel().newCall(getNotifyDeviceStatusMethod(), getCallOptions()), responseObserver);
        }
    }
}
