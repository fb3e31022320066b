/*
 * Downloads one URL into a file in a local directory on a background thread, resumes from a
 * partial file already there, and reports progress to its Observers. beginDownload or resume
 * starts a thread running run(). That thread opens an HttpURLConnection with a Range header,
 * checks the response and copies the body in buffer-sized chunks while the volatile status stays
 * DOWNLOADING. pause and cancel only change the status, so the loop stops after its current read.
 * Observers get notifyObservers with no argument and read the getters; failures are stored for
 * getException and set status ERROR.
 */
package tw.com.velrenia.net;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.AbstractMap;
import java.util.Map;
import java.util.Observable;

import tw.com.velrenia.io.AnyFileUtils;

public class HttpDownload extends Observable implements Runnable {
    /**
     * Read chunk size, resume alignment unit and smallest allowed progress step.
     */
    private static final int _BUFFER_SIZE = 32768;

    private long _id;
    private URL _url;

    private String _localDestDir;
    private String _localDestFullPath;
    private String _filenameWithSuffix;
    private AbstractMap<String, String> _requestProperties;
    private int _urlConnConnectTimeout = -1;
    private int _urlConnReadTimeout = -1;
    /**
     * Stays -1 until the first successful connection, and is set only while -1, so later resumes
     * keep the first total.
     */
    private long _totalSize;
    private long _downloadedSize;
    /**
     * Long.MAX_VALUE means no explicit step was given, so run derives one from _notifyPercentage.
     */
    private long _sizeEveryNotify;
    private int _notifyPercentage;
    private boolean _isDeleteDestIfDir = false;

    /**
     * Written by pause and cancel from other threads while run polls it in its loop.
     */
    private volatile STATUS _status;

    private Exception _e;

    public static enum STATUS {
        NULL, DOWNLOADING, PAUSED, COMPLETE, CANCELLED, ERROR;
    }

    public HttpDownload(long id, URL url, int urlConnConnectTimeout,
            int urlConnReadTimeout,
            AbstractMap<String, String> requestProperties,
            int notifyPercentage, String localDestDir, boolean isDeleteDestIfDir) {
        _id = id;
        _url = url;
        _urlConnConnectTimeout = urlConnConnectTimeout;
        _urlConnReadTimeout = urlConnReadTimeout;
        _requestProperties = requestProperties;

        _totalSize = -1;
        _downloadedSize = 0;
        _status = STATUS.NULL;

        // The percentage is later a divisor in 100 / _notifyPercentage, so 0 would divide by zero.
        if (!(notifyPercentage >= 1 && notifyPercentage <= 100))
            throw new IllegalArgumentException("Percentage out of bounds");
        _notifyPercentage = notifyPercentage;

        _sizeEveryNotify = Long.MAX_VALUE;
        _localDestDir = localDestDir;
        _isDeleteDestIfDir = isDeleteDestIfDir;
    }

    public void setSizeEveryNotify(long sizeEveryNotify) {
        // Progress is checked once per read of up to one buffer, so a step of at least one buffer
        // lets each read cross at most one boundary.
        if (sizeEveryNotify < _BUFFER_SIZE)
            throw new IllegalArgumentException(
                    "sizeEveryNotify must be greater than or equal to "
                            + _BUFFER_SIZE);
        _sizeEveryNotify = sizeEveryNotify;
    }

    public long getID() {
        return _id;
    }

    public String getUrl() {
        return _url.toString();
    }

    public String getLocalDestDir() {
        return _localDestDir;
    }

    public String getLocalDestFullPath() {
        return _localDestFullPath;
    }

    public String getFilenameWithSuffix() {
        return _filenameWithSuffix;
    }

    public long getTotalSize() {
        return _totalSize;
    }

    public long getCurrentSize() {
        return _downloadedSize;
    }

    /**
     * While _totalSize is still -1 the result is zero or negative, not a percentage.
     */
    public float getProgress() {
        return ((float) _downloadedSize / (float) _totalSize) * 100;
    }

    public STATUS getStatus() {
        return _status;
    }

    public Exception getException() {
        return _e;
    }

    /**
     * The running thread sees the new status after its current read, leaves the loop and closes
     * the file without marking COMPLETE.
     */
    public void pause() {
        _status = STATUS.PAUSED;
        stateChanged();
    }

    public void resume() {
        _status = STATUS.DOWNLOADING;
        stateChanged();
        // A fresh thread re-reads the partial file's length, so the transfer continues from the
        // aligned resume point.
        beginDownload();
    }

    public void cancel() {
        _status = STATUS.CANCELLED;
        stateChanged();
    }

    private void error() {
        _status = STATUS.ERROR;
        stateChanged();
    }

    /**
     * Status is set before start so the loop condition holds when run begins; observers first hear
     * from run after it connects.
     */
    public void beginDownload() {
        Thread thread = new Thread(this);
        _status = STATUS.DOWNLOADING;
        thread.start();
    }

    @Override
    public void run() {
        RandomAccessFile localFile = null;
        HttpURLConnection clientConn = null;
        boolean inputOpened = false;
        InputStream inputStream = null;
        int read;
        byte data[] = new byte[_BUFFER_SIZE];
        long sizeNextNotify;
        File f;

        try {
            String filename = _url.getFile();
            // URL.getFile includes any query, so "/a/b.zip?x=1" gives "b.zip?x=1".
            _filenameWithSuffix = filename.substring(filename.lastIndexOf('/') + 1);

            _localDestFullPath = _localDestDir + File.separator + _filenameWithSuffix;
            f = new File(_localDestFullPath);
            if (f.isDirectory()) {
                if (_isDeleteDestIfDir) {
                    AnyFileUtils.delete(f);
                    f = new File(_localDestFullPath);
                } else {
                    throw new HttpDownloadException(
                            "Something malicious happen - destination file detected as an directory and cannot be deleted - destination = " + _localDestFullPath);
                }
            }
            // Resume from a buffer-aligned position one buffer before the end of the existing partial file
            _downloadedSize = f.exists() ? f.length() : 0;
            // For an existing length of 100000, 100000 / 32768 = 3, minus 1 gives 2, so the start
            // is 65536. Any length below 65536 restarts at 0.
            long safePosIsBackOneBufferSize = _downloadedSize / _BUFFER_SIZE - 1;
            safePosIsBackOneBufferSize = (safePosIsBackOneBufferSize < 0) ? 0 : safePosIsBackOneBufferSize;
            _downloadedSize = _BUFFER_SIZE * safePosIsBackOneBufferSize;
            localFile = new RandomAccessFile(_localDestFullPath, "rw");
            // Writing starts at the aligned point and overwrites the old tail rather than
            // truncating it first.
            localFile.seek(_downloadedSize);
            clientConn = (HttpURLConnection) _url.openConnection();
            if (_downloadedSize > 0) {
                // An open-ended range, such as "bytes=65536-", asks for everything from the resume
                // point.
                clientConn.setRequestProperty("Range", "bytes=" + _downloadedSize + "-");
            }
            if (_requestProperties != null) {
                for (Map.Entry<String, String> requestProperty: _requestProperties.entrySet()) {
                    clientConn.addRequestProperty(requestProperty.getKey(), requestProperty.getValue());
                }
            }
            // -1 leaves the connection's default timeout.
            if (_urlConnConnectTimeout > -1) {
                clientConn.setConnectTimeout(_urlConnConnectTimeout);
            }
            if (_urlConnReadTimeout > -1) {
                clientConn.setReadTimeout(_urlConnReadTimeout);
            }
            clientConn.connect();
            int responseCode = clientConn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                throw new HttpDownloadException("Response code unacceptable - responseCode = " + responseCode);
            }
            // A server that ignores the Range header sends the whole file again, so it is written from the start.
            if (responseCode == HttpURLConnection.HTTP_OK && _downloadedSize > 0) {
                _downloadedSize = 0;
                localFile.setLength(0);
            }
            int contentLength = clientConn.getContentLength();
            // Rejects a missing Content-Length, which gives -1, and an empty body.
            if (contentLength < 1) {
                throw new HttpDownloadException("Content length unacceptable - contentLength = " + contentLength);
            }
            if (_totalSize == -1) {
                // The start plus the remaining length, for example 65536 + 34464 = 100000.
                _totalSize = _downloadedSize + contentLength;
            }
            stateChanged();
            // With 10% and a total of 1000000, the step is 1000000 / (100 / 10) = 100000. Integer
            // division turns 30% into 100 / 30 = 3, which is about every 33%.
            long sizeEveryNotify = (_sizeEveryNotify == Long.MAX_VALUE) ? Math.max(_totalSize / (100 / _notifyPercentage),  _BUFFER_SIZE) : _sizeEveryNotify;
            // Rounds up to the next boundary above the start, for example (65536 / 100000 + 1) *
            // 100000 = 100000.
            sizeNextNotify = ((_downloadedSize / sizeEveryNotify) + 1) * sizeEveryNotify;
            BufferedInputStream bis = new BufferedInputStream(clientConn.getInputStream());
            while (_status == STATUS.DOWNLOADING) {
                try {
                    // SocketTimeoutException is an IOException, so it is caught first and rethrown
                    // to keep its type. Other read errors are wrapped.
                    read = bis.read(data, 0, data.length);
                } catch (SocketTimeoutException e) {
                    throw e;
                } catch (IOException e) {
                    throw new HttpDownloadException("Read from server error - e = " + e.toString());
                }
                if (read == -1) {
                    break;
                }
                localFile.write(data, 0, read);
                _downloadedSize += read;
                // The check against _totalSize reports the final chunk even when it ends between
                // boundaries.
                if (_downloadedSize >= sizeNextNotify || _downloadedSize >= _totalSize) {
                    stateChanged();
                    sizeNextNotify += sizeEveryNotify;
                }
            }
            // A loop ended by pause or cancel keeps that status; only end of stream marks
            // COMPLETE.
            if (_status == STATUS.DOWNLOADING) {
                _status = STATUS.COMPLETE;
                stateChanged();
            }
        } catch (SocketTimeoutException e) {
            _e = e;
            error();
        } catch (HttpDownloadException e) {
            _e = e;
            error();
        } catch (IOException e) {
            _e = e;
            error();
        } finally {
            if (inputOpened) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    _e = e;
                }
            }
            // A close failure replaces any stored exception but leaves the status unchanged.
            if (localFile != null) {
                try {
                    localFile.close();
                } catch (Exception e) {
                    _e = e;
                }
            }
            if (clientConn != null) {
                clientConn.disconnect();
            }
        }
    }

    /**
     * notifyObservers does nothing unless setChanged was called first. Observers run on the
     * calling thread: the download thread for progress, the caller's thread for pause and cancel.
     */
    private void stateChanged() {
        setChanged();
        notifyObservers();
    }
}
