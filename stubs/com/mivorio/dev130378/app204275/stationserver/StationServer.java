// Stand-in for the stations' stream host (a Shoutcast-style server), which is an outside service
// and is not part of the app. It runs on the development machine, not on the device:
//   java StationServer.java [port] [maxListeners]      (port 8000, 32 listeners unless given)
// bound to localhost. For any station id as the first path segment it serves:
//   /<Station>/stream     an endless live stream: a WAV header, then a generated tone as 16-bit
//                         mono PCM at 8000 Hz (128 kbit/s), sent in real time; the note changes
//                         every 30 seconds
//   /<Station>/7.html     the status page, from the server's state:
//                         <html><body>current,streamstatus,peak,max,unique,bitrate,songtitle</body></html>
//                         current = open stream connections of that station, peak = the most so
//                         far, max = the listener limit (further streams get 503), unique = distinct
//                         client addresses among the open ones, songtitle = the note playing now
//   /<Station>/track.mp3  a downloadable MP3 (ID3v2.3 tags: title, artist, album = the station
//                         id, year; then ten seconds of silent MPEG-1 Layer III frames), with
//                         Content-Length and byte ranges
package com.mivorio.dev130378.app204275.stationserver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StationServer {
  static final int SAMPLE_RATE = 8000;
  static final int BITRATE = SAMPLE_RATE * 16 / 1000;
  static final String[] NOTES = {"A4", "C5", "E5", "G4"};
  static final double[] FREQUENCIES = {440.0, 523.25, 659.25, 392.0};
  static final long NOTE_MILLIS = 30000;

  static class Station {
    int current;
    int peak;
    final Map<String, Integer> addresses = new HashMap<>();
  }

  final int maxListeners;
  final long startMillis = System.currentTimeMillis();
  final Map<String, Station> stations = new ConcurrentHashMap<>();

  StationServer(int maxListeners) {
    this.maxListeners = maxListeners;
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
    int max = args.length > 1 ? Integer.parseInt(args[1]) : 32;
    new StationServer(max).serve(port);
  }

  void serve(int port) throws IOException {
    ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    System.out.println("Station server on http://localhost:" + port + "/<Station>/stream, 7.html, track.mp3");
    while (true) {
      final Socket socket = server.accept();
      new Thread(() -> handle(socket)).start();
    }
  }

  int noteIndex() {
    return (int) ((System.currentTimeMillis() - startMillis) / NOTE_MILLIS % NOTES.length);
  }

  void handle(Socket socket) {
    try (Socket s = socket) {
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
      String requestLine = in.readLine();
      if (requestLine == null) return;
      String range = null;
      for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
        if (line.toLowerCase().startsWith("range:")) range = line.substring(6).trim();
      }
      String[] request = requestLine.split(" ");
      String method = request[0];
      String path = request.length > 1 ? request[1].replaceFirst("[?#].*", "") : "";
      System.out.println(s.getInetAddress().getHostAddress() + " " + requestLine + (range != null ? " Range: " + range : ""));
      OutputStream out = s.getOutputStream();
      String[] segments = path.split("/");
      if (segments.length != 3 || !segments[0].isEmpty() || segments[1].isEmpty()) {
        send(out, method, "404 Not Found", "text/plain", "Not found\n".getBytes(StandardCharsets.US_ASCII));
        return;
      }
      Station station = stations.computeIfAbsent(segments[1], k -> new Station());
      switch (segments[2]) {
        case "stream":
          stream(s, out, method, station);
          break;
        case "7.html":
          send(out, method, "200 OK", "text/html", status(station).getBytes(StandardCharsets.UTF_8));
          break;
        case "track.mp3":
          track(out, method, range, segments[1]);
          break;
        default:
          send(out, method, "404 Not Found", "text/plain", "Not found\n".getBytes(StandardCharsets.US_ASCII));
      }
    }
    catch (IOException e) {
      // The client went away.
    }
  }

  String status(Station station) {
    int current, peak, unique;
    synchronized (station) {
      current = station.current;
      peak = station.peak;
      unique = station.addresses.size();
    }
    int note = noteIndex();
    String title = "Tone " + NOTES[note] + " (" + FREQUENCIES[note] + " Hz)";
    return "<html><body>" + current + ",1," + peak + "," + maxListeners + "," + unique + "," + BITRATE + "," + title + "</body></html>";
  }

  static void send(OutputStream out, String method, String status, String type, byte[] body) throws IOException {
    out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
    if (!"HEAD".equals(method)) out.write(body);
    out.flush();
  }

  void stream(Socket socket, OutputStream out, String method, Station station) throws IOException {
    String address = socket.getInetAddress().getHostAddress();
    boolean full;
    synchronized (station) {
      full = station.current >= maxListeners;
      if (!full) {
        station.current++;
        station.peak = Math.max(station.peak, station.current);
        station.addresses.merge(address, 1, Integer::sum);
      }
    }
    if (full) {
      send(out, method, "503 Server Full", "text/plain", "Server full\n".getBytes(StandardCharsets.US_ASCII));
      return;
    }
    try {
      out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nicy-br: " + BITRATE
          + "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
      if ("HEAD".equals(method)) return;
      out.write(wavHeader());
      // The first two seconds go at once, to fill the player's buffer; then 0.1 s every 0.1 s.
      long start = System.currentTimeMillis();
      long sentMillis = 0;
      double phase = 0;
      byte[] chunk = new byte[SAMPLE_RATE / 10 * 2];
      while (true) {
        double step = 2 * Math.PI * FREQUENCIES[noteIndex()] / SAMPLE_RATE;
        for (int i = 0; i < chunk.length; i += 2) {
          int sample = (int) (Math.sin(phase) * 8000);
          phase += step;
          chunk[i] = (byte) sample;
          chunk[i + 1] = (byte) (sample >> 8);
        }
        phase %= 2 * Math.PI;
        out.write(chunk);
        out.flush();
        sentMillis += 100;
        long wait = start + sentMillis - 2000 - System.currentTimeMillis();
        if (wait > 0) Thread.sleep(wait);
      }
    }
    catch (InterruptedException e) {
      // Stops the stream.
    }
    finally {
      synchronized (station) {
        station.current--;
        station.addresses.merge(address, -1, (a, b) -> a + b == 0 ? null : a + b);
      }
    }
  }

  static byte[] wavHeader() {
    int dataSize = Integer.MAX_VALUE - 36;
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    b.write('R'); b.write('I'); b.write('F'); b.write('F');
    le(b, dataSize + 36, 4);
    b.write('W'); b.write('A'); b.write('V'); b.write('E');
    b.write('f'); b.write('m'); b.write('t'); b.write(' ');
    le(b, 16, 4);
    le(b, 1, 2);                   // PCM
    le(b, 1, 2);                   // mono
    le(b, SAMPLE_RATE, 4);
    le(b, SAMPLE_RATE * 2, 4);     // bytes per second
    le(b, 2, 2);                   // bytes per sample frame
    le(b, 16, 2);                  // bits per sample
    b.write('d'); b.write('a'); b.write('t'); b.write('a');
    le(b, dataSize, 4);
    return b.toByteArray();
  }

  static void le(ByteArrayOutputStream b, int value, int bytes) {
    for (int i = 0; i < bytes; i++) b.write(value >> (8 * i));
  }

  void track(OutputStream out, String method, String range, String stationId) throws IOException {
    byte[] file = mp3(stationId);
    int first = 0, last = file.length - 1;
    String status = "200 OK";
    if (range != null && range.startsWith("bytes=")) {
      String[] ends = range.substring(6).split("-", -1);
      try {
        first = Integer.parseInt(ends[0].trim());
        if (ends.length > 1 && !ends[1].trim().isEmpty()) last = Math.min(last, Integer.parseInt(ends[1].trim()));
      }
      catch (NumberFormatException e) {
        first = 0;
      }
      if (first >= file.length || first > last) {
        out.write(("HTTP/1.0 416 Range Not Satisfiable\r\nContent-Range: bytes */" + file.length
            + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        return;
      }
      status = "206 Partial Content";
    }
    out.write(("HTTP/1.0 " + status + "\r\nContent-Type: audio/mpeg\r\nAccept-Ranges: bytes\r\nContent-Length: " + (last - first + 1)
        + (status.startsWith("206") ? "\r\nContent-Range: bytes " + first + "-" + last + "/" + file.length : "")
        + "\r\nContent-Disposition: attachment; filename=\"track.mp3\"\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
    if (!"HEAD".equals(method)) out.write(file, first, last - first + 1);
    out.flush();
  }

  /** ID3v2.3 tag, then ten seconds of silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, mono). */
  static byte[] mp3(String stationId) {
    ByteArrayOutputStream frames = new ByteArrayOutputStream();
    textFrame(frames, "TIT2", "Silence");
    textFrame(frames, "TPE1", "Station Server");
    textFrame(frames, "TALB", stationId);
    textFrame(frames, "TYER", String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
    int tagSize = frames.size();
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    file.write('I'); file.write('D'); file.write('3');
    file.write(3); file.write(0); file.write(0);
    for (int shift = 21; shift >= 0; shift -= 7) file.write((tagSize >> shift) & 0x7f);
    file.write(frames.toByteArray(), 0, tagSize);
    int frameLength = 144 * 128000 / 44100;
    int count = 10 * 44100 / 1152;
    for (int f = 0; f < count; f++) {
      byte[] frame = new byte[frameLength];
      frame[0] = (byte) 0xFF;
      frame[1] = (byte) 0xFB;     // MPEG-1, Layer III, no CRC
      frame[2] = (byte) 0x90;     // 128 kbit/s, 44100 Hz, no padding
      frame[3] = (byte) 0xC0;     // mono
      file.write(frame, 0, frameLength);
    }
    return file.toByteArray();
  }

  static void textFrame(ByteArrayOutputStream out, String id, String text) {
    byte[] value = text.getBytes(StandardCharsets.ISO_8859_1);
    int size = value.length + 1;
    out.write(id.getBytes(StandardCharsets.US_ASCII), 0, 4);
    out.write(size >> 24); out.write(size >> 16); out.write(size >> 8); out.write(size);
    out.write(0); out.write(0);
    out.write(0);                 // ISO-8859-1
    out.write(value, 0, value.length);
  }
}
