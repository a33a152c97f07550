/*
 * Runs a consumer that opens a tunnel stream on a reliable service and then a sub stream inside
 * it, driven by event bus callbacks. openNewStream works in two phases: with no tunnel it requests
 * one and sets pendingStream, and when the tunnel's OPEN event arrives it is stored, the flag
 * cleared and openNewStream called again for the sub stream. An open sub stream gets a FIX
 * message; a recovering close clears state for reopening, a final close ends the process.
 */
package com.dortevan.upa.framework.examples;

import com.google.common.eventbus.Subscribe;
import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.DataTypes;
import com.dortevan.upa.fdm.utils.SafeCast;
import com.dortevan.upa.framework.events.ConsumerTunnelStreamInfo;
import com.dortevan.upa.framework.events.FrameworkServiceInfo;
import com.dortevan.upa.framework.events.ReliableServiceInfo;
import com.dortevan.upa.framework.events.SubStreamInfo;
import com.dortevan.upa.framework.exception.FrameworkException;

import java.util.Optional;

public class TunnelConsumer extends ExampleConsumer {

    private ConsumerTunnelStreamInfo tunnelStreamInfo;

    /**
     * True from a tunnel request until its OPEN event or a reset; it blocks a second tunnel
     * request while the first is outstanding.
     */
    private boolean pendingStream = false;

    private TunnelConsumer() throws FrameworkException {
    }

    public static void main(String[] args) {
        commandLineProcessor = new CommandLineProcessor(CommandLineProcessor.CommandlineMode.CLIENTMODE, args);
        try {
            TunnelConsumer SampleConsumer = new TunnelConsumer();
            SampleConsumer.start();
        } catch (Exception e) {
            System.err.println("Exiting on exception " + e.getMessage());
        }
    }

    @Override
    protected void reset() {
        tunnelStreamInfo = null;
        streamInfo = null;
        pendingStream = false;
    }

    @Override
    protected void openNewStream() {
        // All three must hold: no open sub stream, the service is UP, and no tunnel request
        // waiting.
        if (streamInfo == null && serviceInfo.getState() == FrameworkServiceInfo.FrameworkServiceState.UP && !pendingStream) {
            try {
                if (tunnelStreamInfo == null) {
                    System.err.println("Opening a new tunnel stream");
                    // Uses the stream name from the command line when one was given, otherwise the
                    // user name.
                    String name = Optional.ofNullable(commandLineProcessor.getStreamName()).orElse(commandLineProcessor.getUserName());
                    ReliableServiceInfo reliableServiceInfo = SafeCast.as(ReliableServiceInfo.class, serviceInfo);
                    consumer.openTunnelStream(name, reliableServiceInfo);
                    // Set only after openTunnelStream returns; if it throws, the flag stays false
                    // so a later call can try again.
                    pendingStream = true;
                } else {
                    System.err.println("Opening a new sub stream.");
                    Buffer buffer = CodecFactory.createBuffer();
                    // The text goes with the sub stream request as an OPAQUE payload.
                    buffer.data("Bleah.");
                    consumer.openSubStream(userName, tunnelStreamInfo, false, DataTypes.OPAQUE, buffer);

                }
            } catch (FrameworkException fe) {
                System.out.println("Error opening a new stream: " + fe.getMessage());

            }
        } else {
            System.out.println("Can't open another stream. We already have one " + streamInfo + " " + serviceInfo.getState() + " " + pendingStream);
        }
    }

    @Override
    protected void extendedCommands(String command) {
        switch (command) {
            case "t":
                System.out.println("Closing tunnelstream");
                consumer.closeStream(tunnelStreamInfo);
                // Both references are cleared so the next openNewStream begins again with a tunnel
                // request.
                tunnelStreamInfo = null;
                streamInfo = null;
                break;

            default:
                printHelp();
                break;
        }
    }

    @Override
    protected void printHelp() {
        System.err.println("Commands:\n" +
                "s = send a message\n" +
                "c = close stream\n" +
                "t = close tunnelstream\n" +
                "x = close program");
    }

    @Subscribe
    public void processTunnelStreamInfo(ConsumerTunnelStreamInfo streamInfo) {
        switch (streamInfo.getState()) {
            case CLOSED:
                //Assuming that Domain Repo returns CLOSED only when the stream is CLOSED_RECOVERABLE at the producer.
                System.err.println("TunnelStream is closed forever. Exiting.");
                // Exits with a nonzero status; the break after it is never reached.
                System.exit(-1);
                break;
            case CLOSED_RECOVERING:
                //the stream is closed on the provider side. we wait for it to come back.
                System.err.println("TunneStream is recovering. Waiting for it to return.");
                // reset drops the tunnel, the sub stream and the pending flag, so the next open
                // starts over with a new tunnel request.
                reset();
                break;
            case OPEN:
                System.err.println("TunnelStream is up!!!");
                this.tunnelStreamInfo = streamInfo;
                pendingStream = false;
                // Opens the sub stream right away; with the tunnel now stored, openNewStream takes
                // its sub stream branch.
                openNewStream();
                break;
            default:
                System.err.println("Unexpected stream status!");
                break;
        }
    }

    @Subscribe
    public void processSubStreamInfo(SubStreamInfo subStreamInfo) {
        switch (subStreamInfo.getState()) {
            case CLOSED:
                //Assuming that Domain Repo returns CLOSED only when the stream is CLOSED_RECOVERABLE at the producer.
                System.err.println("Substream is closed forever. Exiting.");
                System.exit(-1);
                break;
            case CLOSED_RECOVERING:
                //the stream is closed on the provider side. we wait for it to come back.
                System.err.println("Substream is recovering. Waiting for it to return.");
                // Only the sub stream is cleared; the tunnel stays, so the next open requests a
                // new sub stream inside it.
                this.streamInfo = null;
                break;
            case OPEN:
                System.err.println("Substream is up!!!");
                this.streamInfo = subStreamInfo;
                // Checked only when the JVM runs with assertions enabled.
                assert (subStreamInfo.getTunnelStream() != null);
                sendAFixMessage(subStreamInfo);
                break;
            default:
                System.err.println("Unexpected stream status!");
                break;
        }
    }
}
