/*
 * Extends BlueCard with a cache of card files read over Bluetooth. readCardDatas runs
 * ReadChunkedDataTask on the calling thread; it requests each file listed in FrameHelper and
 * stores that file's bytes in a shared map under its index. FrameHelper.bMergeRead picks between
 * slice-by-slice reads and one reply per file. getCachedData runs CachedResult, which waits
 * briefly for one index. Both tasks lock the same instance, and the reading task calls notify
 * before every return so that a waiting reader can wake.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import cn.com.ralvivan.sdkdefault.device.impl.BlueCard;
import cn.com.ralvivan.sdkdefault.helper.BinaryHelper;
import cn.com.ralvivan.sdkdefault.helper.FrameHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class CachedBTHCardData extends BlueCard {
	/**
	 * Static, yet replaced by every constructor; each value is a file's bytes with the reply's
	 * first two bytes removed.
	 */
	private static volatile Map<Integer, byte[]> cachedFileDatas;

	public CachedBTHCardData(BluetoothDevice m_bthdevice, Handler deviceHandler) {
		super(m_bthdevice, deviceHandler);
		// Replacing the shared map drops whatever an earlier instance had cached.
		cachedFileDatas = new HashMap<Integer, byte[]>();
	}

	/**
	 * 读取各文件数据并缓存
	 * 
	 * @return 是否全部读取成功
	 */
	public boolean readCardDatas() throws Exception {
		return new ReadChunkedDataTask(this).call();
	}

	public byte[] getCachedData(int sequence) throws Exception {
		return (byte[]) new CachedResult(this, cachedFileDatas, sequence).call();
	}
	

	static class ReadChunkedDataTask implements Callable<Boolean> {
		private CachedBTHCardData cachedBTHCardData;

		ReadChunkedDataTask(CachedBTHCardData cache) {
			this.cachedBTHCardData = cache;
		}

		 
		@Override
		public Boolean call() throws Exception {
			// Holding the monitor keeps CachedResult out until this task returns, and it is
			// required for the notify calls.
			synchronized (cachedBTHCardData) {
				if (false == FrameHelper.bMergeRead) {
					int filelen = FrameHelper.filecommandsize.length;
					// The shared FrameHelper array is not copied; its bytes 2 to 4 are overwritten
					// for every slice.
					byte[] filereadcommand = FrameHelper.filereadcommandquest;
					for (int i = 0; i < filelen; i++) {
						LogUtil.e("SENTER.DEVICE_LOG", "请求文件:" + String.format("%d", i) + "---" + BinaryHelper.toHexString(FrameHelper.filecommandquest[i]));
						int writeflag = cachedBTHCardData.btWrite(FrameHelper.fillBlue(FrameHelper.filecommandquest[i]));
						if (writeflag == 248) {
							cachedBTHCardData.notify();
							return false;
						}
						byte[] result = FrameHelper.BlueReadRegoin(cachedBTHCardData);
						// A true result from isReadValidate means the reply is rejected and the
						// whole read stops with false.
						if (FrameHelper.isReadValidate(result)) {
							cachedBTHCardData.notify();
							return false;
						}
						int filecount = FrameHelper.filecommandsize[i];
						byte[] frame_buffer = new byte[filecount];
						LogUtil.e("SENTER.DEVICE_LOG", "文件长度:" + filecount);
						// j is the next offset asked of the card, and j_o is the write position in
						// frame_buffer. itry counts short replies for the whole file, not per
						// slice.
						int j_o = 0;
						int itry = 0;
						for (int j = 0; j < filecount;) {
							LogUtil.e("SENTER.NFC_CARD_LOG", String.format("重试读身份证开始") + String.format("%d", j_o));

							byte[] filecountone = BinaryHelper.intTo2byteLittleEndian(j);
							filereadcommand[2] = filecountone[1];
							filereadcommand[3] = filecountone[0];
							int j_len = 0;
							// Example with filecount 256 and iReadFileLength 250: the first slice
							// asks for 250 bytes at offset 0 and moves j to 250. The second sees
							// 250 + 250 > 256, asks for 6 and sets j to 256, which ends the loop.
							if (FrameHelper.iReadFileLength + j > filecount) {
								j_len = (filecount - j);
								filereadcommand[4] = (byte) (filecount - j);
								j = filecount;
							} else {
								// Any full slice length other than 250 is requested as 80, while j
								// still advances by iReadFileLength.
								if (FrameHelper.iReadFileLength == 250) {
									filereadcommand[4] = (byte) 250;
								} else {
									filereadcommand[4] = (byte) 80;
								}
								j += FrameHelper.iReadFileLength;
								j_len = FrameHelper.iReadFileLength;
							}
							LogUtil.e("SENTER.DEVICE_LOG", "请求:" + BinaryHelper.toHexString(filereadcommand));
							int chunkWriteflag = cachedBTHCardData.btWrite(FrameHelper.fillBlue(filereadcommand));
							if (chunkWriteflag == 248) {
								cachedBTHCardData.notify();
								LogUtil.e("SENTER.DEVICE_LOG", "c");
								return false;
							}
							byte[] reply = FrameHelper.BlueReadRegoin(cachedBTHCardData);
							if (FrameHelper.isReadValidate(reply)) {
								LogUtil.e("SENTER.DEVICE_LOG", "d");
								cachedBTHCardData.notify();
								return false;
							}
							byte[] chunk = FrameHelper.BlueDataRemoveZero(reply);
							LogUtil.e("SENTER.DEVICE_LOG", "请求返回:" + BinaryHelper.toHexString(chunk));
							int ireceive_len = FrameHelper.getBlueReceiveLength(chunk);
							// A short reply rolls j back by j_len, which also undoes the jump to
							// filecount on the last slice. Three retries are allowed per file, and
							// a fourth short reply fails the read.
							if (ireceive_len < j_len) {
								if (itry <= 2) {
									LogUtil.e("SENTER.NFC_CARD_LOG", String.format("重试读身份证") + String.format("%d", itry));
									itry++;
									// 回退偏移量,重新读取同一块
									j -= j_len;
									continue;
								} else {
									cachedBTHCardData.notify();
									LogUtil.e("SENTER.DEVICE_LOG", "retun >2");
									return false;
								}
							}
							LogUtil.e("SENTER.NFC_CARD_LOG", String.format("start = %d,j_len = %d", j_o, j_len));
							// Skips the reply's first two bytes. j_o follows j, for example 0,
							// then 250, then 256 in the example above.
							System.arraycopy(chunk, 2, frame_buffer, j_o, j_len);
							if (FrameHelper.iReadFileLength + j_o > filecount) {
								j_o = filecount;
							} else {
								j_o += FrameHelper.iReadFileLength;
							}
							// A file enters the cache only after its last slice, so a partial file
							// is never stored.
							if (j == filecount) {
								//缓存当前文件内容
								cachedFileDatas.put(i, frame_buffer);
								LogUtil.e("SENTER.DEVICE_LOG", "整合文件:" + BinaryHelper.toHexString(frame_buffer) + String.format("%d", frame_buffer.length));
							}

						}
					}
					LogUtil.e("SENTER.DEVICE_LOG", "ok");
					cachedBTHCardData.notify();
					return true;
				} else {
					int filelen = FrameHelper.filecommandsize.length;
					for (int i = 0; i < filelen; i++) {

						int filesize = FrameHelper.filecommandsize[i];
						LogUtil.e("SENTER.DEVICE_LOG", "请求文件hb:" + String.format("%d", i) + "---" + BinaryHelper.toHexString(FrameHelper.filecommandquest[i]));
						int writeflag = cachedBTHCardData.btWrite(FrameHelper.fillBlue(FrameHelper.filecommandquestMR[i]));
						if (writeflag == 248) {
							cachedBTHCardData.notify();
							 
							return false;
						}
						// Merged mode reads one reply per file. Bytes 2 up to filesize + 2 become
						// the cached file, and Arrays.copyOfRange pads with zeros if the reply is
						// shorter.
						byte[] result = FrameHelper.BlueReadRegoin(cachedBTHCardData);
						if (FrameHelper.isReadValidate(result)) {
							cachedBTHCardData.notify();
							 
							return false;
						}
						//缓存当前文件内容
						cachedFileDatas.put(i, Arrays.copyOfRange(result, 2, filesize + 2));
						LogUtil.e("SENTER.DEVICE_LOG", "整合文件:" + BinaryHelper.toHexString(Arrays.copyOfRange(result, 2, filesize + 2)) + String.format("%d", result.length));
					}

					LogUtil.e("SENTER.DEVICE_LOG", "ok");
					cachedBTHCardData.notify();
					 
					return true;
				}
			}
			 
		}
	}

	public class CachedResult implements Callable<Object> {
		private Map<Integer, byte[]> cachedDatas; 
		private int sequence;
		int iCount = 0;
		private CachedBTHCardData cachedBTHCardData;
		 
		CachedResult(final CachedBTHCardData cachedBTHCardData,Map<Integer, byte[]> cachedDatas,int sequence) {
			this.cachedDatas = cachedDatas;
			this.sequence = sequence;
			this.cachedBTHCardData = cachedBTHCardData;
		}

		@Override
		public Object call() throws Exception {
			synchronized(cachedBTHCardData){
				 // Polls at most four times, 12 ms apart, about 48 ms in total; wait gives up the
				 // monitor that the reading task needs.
				 while ((cachedDatas.get(sequence) == null||cachedDatas.get(sequence).length<2)) {
					 try{
						 // A notify from the reading task also ends a wait early, and that counts
						 // as one of the four passes.
						 cachedBTHCardData.wait(12L);
						 iCount++;
				  	} catch (InterruptedException e) {
				  		LogUtil.e("SENTER.NFC_CARD_LOG", "Interrupted!");
				  		Thread.currentThread().interrupt();
				  		break;
					} finally{
						if(iCount>=4){
							break;
						}
					}	 
				 } 
				 //等待超时后仍无数据则抛出异常
				if(cachedDatas.get(sequence) == null){
					throw new Exception("NFC卡读取失败!");
				}
			}
			// Entries shorter than two bytes only lengthen the wait; after the four passes such an
			// entry is returned here, since only null throws.
			return cachedDatas.get(sequence);
		} 
		 
	}
}
