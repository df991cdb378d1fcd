/*
 * Reads a fixed list of card files over USB into a static map keyed by file index, then hands them
 * back one file at a time. readCardDatas runs ReadChunkedDataTask on the calling thread. The task
 * locks this card and reads each file either in chunks with retries or with one merged request per
 * file, then calls notify. getCachedData runs CachedResult, which waits on the same card's monitor
 * for the requested entry. Both tasks use this object as their lock, so a read and a lookup of the
 * same card never touch the map at the same time.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import cn.com.ralvivan.sdkdefault.device.impl.OTGCard;
import cn.com.ralvivan.sdkdefault.helper.BinaryHelper;
import cn.com.ralvivan.sdkdefault.helper.FrameHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class CachedOTGCardData extends OTGCard
{
    /**
     * Keys are indexes into FrameHelper.filecommandsize. The field is static and each constructor
     * assigns a new empty map to it, so building another instance drops every file read before.
     */
    private static volatile Map<Integer, byte[]> cachedFileDatas;

    public CachedOTGCardData(UsbManager usbManager, UsbDevice usbDevice)
    {
        super(usbManager, usbDevice);
        cachedFileDatas = new HashMap<>();
    }

    /**
     * The task runs directly on this thread with no executor, so any exception thrown by send
     * reaches the caller. The result is false when a reply keeps coming back missing or short.
     */
    public boolean readCardDatas() throws Exception {
        boolean status = new ReadChunkedDataTask(this).call();
        return status;
    }

    /**
     * Throws when no entry for the sequence exists after CachedResult's waits. The cast holds
     * because CachedResult returns only map values.
     */
    public byte[] getCachedData(final int sequence) throws Exception {
        byte[] result = (byte[]) new CachedResult(this, cachedFileDatas, sequence).call();
        return result;
    }




    /**
     * The Class ReadChunkedDataTask.
     */
    static class ReadChunkedDataTask implements Callable<Boolean> {

        /**
         * The cached OTG card.
         */
        private CachedOTGCardData cachedOTGCardData;

        /**
         * Instantiates a new read chunked data task.
         *
         * @param cache the cache
         */
        ReadChunkedDataTask(CachedOTGCardData cache) {
            cachedOTGCardData = cache;
        }

        /* (non-Javadoc)
         * @see java.util.concurrent.Callable#call()
         */
        @Override
        public Boolean call() throws Exception {
            synchronized (cachedOTGCardData) {
                // FrameHelper.bMergeRead selects the mode: chunked reads with per-chunk offsets
                // and retries, or a single request per file.
                if (!FrameHelper.bMergeRead) {
                    int filelen = FrameHelper.filecommandsize.length;

                    // This is FrameHelper's own array, not a copy. Bytes 2 to 4 are overwritten in
                    // place and keep the last offset and length after the read.
                    byte[] filereadcommand = FrameHelper.filereadcommandquest;
                    for (int i = 0; i < filelen; i++) {
                        LogUtil.e("SENTER.DEVICE_LOG", "请求文件:" + String.format("%d", i) + "---" + BinaryHelper.toHexString(FrameHelper.filecommandquest[i]));
                        // Sends the request for file i, padded by fillOTG64. The reply is only
                        // logged and never checked.
                        byte[] result = cachedOTGCardData.send(FrameHelper.fillOTG64(FrameHelper.filecommandquest[i]));
                        LogUtil.e("SENTER.DEVICE_LOG", "请求文件:" + String.format("%d", i) + "---" + BinaryHelper.toHexString(result));

                        LogUtil.e("SENTER.DEVICE_LOG", "返回:" + BinaryHelper.toHexString(result));
				/*
                 * 获取文件长度
				 */
                        int filecount = FrameHelper.filecommandsize[i];

						/*
                         * 建立缓存
						 */
                        byte[] frame_buffer = new byte[filecount];
                        LogUtil.e("SENTER.DEVICE_LOG", "文件长度:" + filecount);

                        int j = 0;

                        int j_o = 0;

                        int itry = 0;
                        while (j < filecount) {
                            LogUtil.e("SENTER.NFC_CARD_LOG", String.format("重试读身份证开始") + j_o + "");

                            // Bytes 2 and 3 get the two bytes of the offset j in the reverse of
                            // the order intTo2byteLittleEndian returns them.
                            byte[] filecountone = BinaryHelper.intTo2byteLittleEndian(j);
                            filereadcommand[2] = filecountone[1];
                            filereadcommand[3] = filecountone[0];
                            int j_len = 0;
                            // Byte 4 holds the chunk length. Example with filecount 256 and
                            // iReadFileLength 250: the first pass asks for 250 bytes (0xfa) and j
                            // becomes 250. The second pass finds 250 + 250 > 256, so it asks for
                            // the 6-byte tail and sets j to 256.
                            if ((j + FrameHelper.iReadFileLength) > filecount) {
                                j_len = filecount - j;
                                filereadcommand[4] = (byte) (filecount - j);
                                j = filecount;
                            } else {
                                if (FrameHelper.iReadFileLength == 250) {
                                    filereadcommand[4] = (byte) 0xfa;
                                } else {
                                    filereadcommand[4] = (byte) 0x50;
                                }
                                j = j + FrameHelper.iReadFileLength;
                                j_len = FrameHelper.iReadFileLength;
                            }
                            LogUtil.e("SENTER.DEVICE_LOG", "请求:" + BinaryHelper.toHexString(filereadcommand));
                            result = cachedOTGCardData.send(FrameHelper.fillOTG64(filereadcommand));
                            LogUtil.e("SENTER.DEVICE_LOG", "请求返回:" + BinaryHelper.toHexString(result));

                            // A short or missing reply steps j back, so the same chunk is asked
                            // for again. itry spans the whole file: the fourth short or missing
                            // reply ends the read with false, without marking the card lost and
                            // without notify.
                            if ((result == null) || (result.length < j_len + 2)) {
                                if (itry > 2) {
                                    LogUtil.e("SENTER.NFC_CARD_LOG", String.format("写卡返回失败"));
                                    return false;
                                }
                                LogUtil.e("SENTER.NFC_CARD_LOG", String.format("重试读身份证") + itry);
                                itry++;
                                // 回退偏移量,重新读取同一块
                                j -= j_len;
                            } else {
                                LogUtil.e("SENTER.NFC_CARD_LOG", String.format("start = %d,j_len = %d", j_o, j_len));
                                // The reply's payload starts at index 2, which is why the length
                                // check above needs j_len + 2 bytes.
                                System.arraycopy(result, 2, frame_buffer, j_o, j_len);
                                int start = j_o;
                                int end = j_o + j_len;
                                LogUtil.e("SENTER.DEVICE_LOG", "请求返回3:" + BinaryHelper.toHexString(Arrays.copyOfRange(frame_buffer, start, end)));

                                // j_o moves forward by the same step as j, so it reaches filecount
                                // on the last chunk. In the example above it goes 0, 250, 256.
                                if (FrameHelper.iReadFileLength + j_o > filecount) {
                                    j_o = filecount;
                                } else {
                                    j_o = j_o + FrameHelper.iReadFileLength;
                                }

                                LogUtil.e("SENTER.NFC_CARD_LOG", String.format("j=%d", j));
                                // A file goes into the map only once its last chunk is copied. If
                                // the read fails partway, earlier files stay in the map and this
                                // file is absent.
                                if (j == filecount) {
                                    cachedFileDatas.put(i, frame_buffer);
                                    LogUtil.e("SENTER.DEVICE_LOG", "整合文件:" + BinaryHelper.toHexString(frame_buffer) + String.format("%d", frame_buffer.length));
                                }
                            }
                        }
                    }
                    // notify wakes a single CachedResult. A waiter whose 12 ms has run out still
                    // has to retake the monitor, so it cannot proceed until this block ends.
                    cachedOTGCardData.notify();
                } else {
                    //合并读取
                    int filelen = FrameHelper.filecommandsize.length;
                    for (int i = 0; i < filelen; i++) {
				/*
                 * 获取文件长度
				 */
                        int filesize = FrameHelper.filecommandsize[i];

                        LogUtil.e("SENTER.DEVICE_LOG", "请求文件:" + String.format("%d", i) + "---" + BinaryHelper.toHexString(FrameHelper.filecommandquest[i]));
                        // Sends the filecommandquestMR request, while the log line above prints
                        // the filecommandquest request.
                        byte[] result = cachedOTGCardData.send(FrameHelper.fillOTG64(FrameHelper.filecommandquestMR[i]));

                        // Merged mode has no retry. Bytes 2 to filesize + 1 become the file; for
                        // example, filesize 256 keeps result[2..257]. A missing or shorter reply
                        // ends the read with false.
                        if (result == null || result.length < filesize + 2) {
                            // Unlike the chunked mode's failure path, this one wakes a waiter
                            // before returning false.
                            cachedOTGCardData.notify();
                            return false;
                        }
                        cachedFileDatas.put(i, Arrays.copyOfRange(result, 2, filesize + 2));
                        LogUtil.e("SENTER.DEVICE_LOG", "整合文件:" + BinaryHelper.toHexString(Arrays.copyOfRange(result, 2, filesize + 2)) + String.format("%d", result.length));
                    }
                    cachedOTGCardData.notify();
                }
            }
            // Both modes return true once their loop ends, false on a reply that stays short.
            return true;
        }


    }

    /**
     * The Class CachedResult.
     */
    public class CachedResult implements Callable<Object> {

        /** The i count. */
        int iCount = 0;

        /** The cached datas. */
        private Map<Integer, byte[]> cachedDatas;

        /** The sequence. */
        private int sequence;
        /** The cached OTG card. */
        private CachedOTGCardData cachedOTGCardData;

        /**
         * Instantiates a new cached result.
         *
         * @param cachedOTGCardData
         *            the cached OTG card
         * @param cachedDatas
         *            the cached datas
         * @param sequence
         *            the sequence
         */
        CachedResult(CachedOTGCardData cachedOTGCardData, Map<Integer, byte[]> cachedDatas,
                     int sequence) {
            // The map reference is taken at construction. A later constructor that replaces the
            // static field does not change the map this task reads.
            this.cachedDatas = cachedDatas;
            this.sequence = sequence;
            this.cachedOTGCardData=cachedOTGCardData;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.util.concurrent.Callable#call()
         */
        @Override
        public Object call() throws Exception {
            // Waits at most four 12 ms waits for an entry of at least 2 bytes. wait gives up the
            // card's monitor, so ReadChunkedDataTask can store data meanwhile.
            synchronized (this.cachedOTGCardData) {
                // A present entry shorter than 2 bytes also keeps the loop going. After the last
                // wait it is returned as it is, because the check below only looks for null.
                while ((this.cachedDatas.get(sequence) == null)
                        || (this.cachedDatas.get(sequence).length < 2)) {
                    try {
                        // The timed wait counts toward iCount whether it ends by timeout, by
                        // notify or spuriously, so four passes bound the loop.
                        this.cachedOTGCardData.wait(12);
                        iCount++;
                        if (iCount >= 4)
                            break;
                    } catch (InterruptedException e) {
                        LogUtil.e("SENTER.NFC_CARD_LOG", "Interrupted!");
                        Thread.currentThread().interrupt();
                        break;
                    }

                }
                // An interrupt or running out of waits leads to the same exception when the entry
                // is still absent.
                if (this.cachedDatas.get(sequence) == null) {
                    throw new Exception("NFC卡读取失败!");
                }
            }
            return this.cachedDatas.get(sequence);
        }

    }


}
