package cn.com.ralvivan.sdkdefault.mediator.impl;

import cn.com.ralvivan.sdkdefault.device.impl.NFCCard;
import cn.com.ralvivan.sdkdefault.helper.BinaryHelper;
import cn.com.ralvivan.sdkdefault.helper.FrameHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Reads a fixed set of card files in chunks and caches each complete file under its index in
 * FrameHelper.filecommandsize.
 */
public class CachedNFCCardData extends NFCCard {

	/**
	 * The Enum CachedCardStatus.
	 */
	public enum CachedCardStatus {

		ID_OK,

		CARD_LOST,

		VALID_OK,

		READ_OK
	}

	/** The card status. */
	private CachedCardStatus cardStatus;

	/** The cached datas. */
	private volatile Map<Integer, byte[]> cachedDatas = new HashMap<Integer, byte[]>();

	/** The cached file datas. */
	private static volatile Map<Integer, byte[]> cachedFileDatas;
	
	
	/** The last_card_id. */
	private byte[] last_card_id;

	/** The card id. */
	private byte[] card_id;

	/**
	 * Instantiates a new cached nfc card data.
	 */
	public CachedNFCCardData() {
		super();
		// The file map is static, so every new instance replaces the map that getCachedData reads
		// on all instances.
		cachedFileDatas = new HashMap<Integer, byte[]>();
	}

	/**
	 * Gets the card status.
	 * 
	 * @return the card status
	 */
	public CachedCardStatus getCardStatus() {
		return this.cardStatus;
	}

	/**
	 * Sets the card status.
	 * 
	 * @param cardStatus
	 *            the new card status
	 */
	public void setCardStatus(final CachedCardStatus cardStatus) {
		this.cardStatus = cardStatus;
	}

	/**
	 * Clear cache.
	 */
	private void clearCache() {
		this.cachedDatas.clear();
		// This map is static, so clearing it drops the cached files for every instance.
		cachedFileDatas.clear();
		last_card_id = null;
	}

	/**
	 * Gets the card_id.
	 * 
	 * @return the card_id
	 */
	public byte[] getCard_id() {
		return card_id;
	}

	/**
	 * Sets the card_id.
	 * 
	 * @param card_id
	 *            the new card_id
	 */
	public void setCard_id(byte[] card_id) {
		// Arrays.equals compares contents, so an equal id passed in a new array leaves the earlier
		// array in last_card_id.
		if (!Arrays.equals(last_card_id, card_id)) {
			last_card_id = card_id;
		}
		this.card_id = card_id;

	}

	/**
	 * Read card datas.
	 * 
	 * @return true, successful
	 */
	public boolean readCardDatas() throws Exception {
		boolean status = new ReadChunkedDataTask(this).call();
		return status;
	}

	/**
	 * Write cached.
	 * 
	 * @param orders
	 *            the orders
	 * @return the byte[]
	 */
	public synchronized byte[] write_cached(final byte[] orders) {
		byte[] result = write(orders);
		// one retry when the card gives no answer
		if (result == null) {
			result = write(orders);
		}
		if (result != null) {
			LogUtil.e("SENTER.DEVICE_LOG", "卡返回正常");
		} else {
			LogUtil.e("SENTER.DEVICE_LOG", "卡返回失败");
			// Only a failure changes the status here; a successful reply leaves it as it was.
			this.setCardStatus(CachedCardStatus.CARD_LOST);
		}
		return result;
	}

	/**
	 * Gets the cached data.
	 * 
	 * @param sequence
	 *            the sequence
	 * @return the cached data
	 */
	public byte[] getCachedData(final int sequence) throws Exception {
		byte[] result = (byte[]) new CachedResult(this, cachedFileDatas, sequence)
				.call();
		return result;
	}

	class CachedResult implements Callable<Object> {

		/** The i count. */
		int iCount = 0;

		/** The cached datas. */
		private Map<Integer, byte[]> cachedDatas;

		/** The sequence. */
		private int sequence;
		/** The cached nfc card. */
		private CachedNFCCardData mcachedNFCCard;

		/**
		 * Instantiates a new cached result.
		 * 
		 * @param card
		 *            the card
		 * @param cachedDatas
		 *            the cached datas
		 * @param sequence
		 *            the sequence
		 */
		CachedResult(CachedNFCCardData card, Map<Integer, byte[]> cachedDatas,
				int sequence) {
			this.cachedDatas = cachedDatas;
			this.sequence = sequence;
			mcachedNFCCard=card;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.concurrent.Callable#call()
		 */
		@Override
		public Object call() throws Exception {
			// Waits at most two 12 ms waits for an entry of at least 2 bytes. wait gives up the
			// card's monitor, so ReadChunkedDataTask, which locks the same card, can store data
			// during the wait.
			synchronized (mcachedNFCCard) {
				while ((this.cachedDatas.get(sequence) == null)
						|| (this.cachedDatas.get(sequence).length < 2)) {
					try {
						mcachedNFCCard.wait(12);
						iCount++;
						if (iCount >= 2)
							break;
					} catch (InterruptedException e) {
						// An interrupt ends the wait and stays set for the caller.
						LogUtil.e("SENTER.NFC_CARD_LOG", "Interrupted!");
						Thread.currentThread().interrupt();
						break;
					}

				}
				// Only a missing entry fails; an entry shorter than 2 bytes is still returned.
				if (this.cachedDatas.get(sequence) == null) {
					throw new Exception("NFC卡读取失败!");
				}
			}
			return this.cachedDatas.get(sequence);
		}

	}

	/**
	 * The Class ReadChunkedDataTask.
	 */
	static class ReadChunkedDataTask implements Callable<Boolean> {

		/** The cached nfc card. */
		private CachedNFCCardData card;

		/**
		 * Instantiates a new read chunked data task.
		 * 
		 * @param card
		 *            the card
		 */
		ReadChunkedDataTask(CachedNFCCardData card) {
			this.card = card;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.concurrent.Callable#call()
		 */
		@Override
		public Boolean call() throws Exception {
			synchronized (card) {

				int filelen = FrameHelper.filecommandsize.length;

				// This is FrameHelper's own array, so bytes 2 to 4 written below stay changed
				// after the read.
				byte[] filereadcommand = FrameHelper.filereadcommandquest;
				for (int i = 0; i < filelen; i++) {

					// The reply to the file select command is only logged, never checked.
					byte[] result = card
							.write_cached(FrameHelper.filecommandquest[i]);

					LogUtil.e(
							"SENTER.DEVICE_LOG",
							"请求文件:" + String.format("%d", i) + "---"
									+ BinaryHelper
											.toHexString(FrameHelper.filecommandquest[i]));
					LogUtil.e("SENTER.DEVICE_LOG",
							"返回:" + BinaryHelper.toHexString(result));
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
					// Example: a 600-byte file is read at offsets 0, 250 and 500 with lengths 250,
					// 250 and 100.
					while (j < filecount) {
						LogUtil.e("SENTER.NFC_CARD_LOG",
								String.format("重试读身份证开始") + j_o);

						byte[] filecountone = BinaryHelper
								.intTo2byteLittleEndian(j);
						// The offset goes into bytes 2 and 3 in the reverse order of the helper's
						// output; byte 4 carries the chunk length.
						filereadcommand[2] = filecountone[1];
						filereadcommand[3] = filecountone[0];
						int j_len = 0;
						// j counts bytes requested and moves before the reply is checked (a short
						// reply steps it back); j_o counts bytes stored and moves only after a good
						// reply.
						if ((j + 250) > filecount) {
							j_len = filecount - j;
							filereadcommand[4] = (byte) (filecount - j);
							j = filecount;
						} else {
							filereadcommand[4] = (byte) 0xfa;
							j = j + 250;
							j_len = 250;
						}
						LogUtil.e("SENTER.DEVICE_LOG", "请求:"
								+ BinaryHelper.toHexString(filereadcommand));
						result = card.write_cached(filereadcommand);
						LogUtil.e("SENTER.DEVICE_LOG", "请求返回:"
								+ BinaryHelper.toHexString(result));
						// itry is kept for the whole file, so the fourth short or missing reply in
						// one file ends the read. Each attempt already includes write_cached's own
						// retry.
						if ((result == null)
								|| (result.length < j_len)) {
							if (itry > 2) {
								LogUtil.e("SENTER.NFC_CARD_LOG",
										String.format("写卡返回失败"));
								// Files completed before this point stay in the cache.
								card.setCardStatus(CachedCardStatus.CARD_LOST);
								return false;
							}
							LogUtil.e("SENTER.NFC_CARD_LOG",
									String.format("重试读身份证") + itry);
							itry++;
							// 回退偏移量,重新读取同一块
							j -= j_len;

						} else {

							LogUtil.e(
									"SENTER.NFC_CARD_LOG",
									String.format(
											"start = %d,j_len = %d", j_o,
											j_len));

							// Only the first j_len bytes of the reply are kept.
							System.arraycopy(result, 0, frame_buffer, j_o,
									j_len);
							int start = j_o;
							int end = j_o + j_len;
							LogUtil.e("SENTER.DEVICE_LOG", "请求返回3:"
									+ BinaryHelper.toHexString(Arrays
											.copyOfRange(frame_buffer,
													start, end)));

							// Advances j_o by the chunk just stored, capped at filecount.
							if ((j_o + 250) > filecount) {
								j_o = filecount;
							} else {
								j_o += 250;
							}

							LogUtil.e("SENTER.NFC_CARD_LOG",
									String.format("j=%d", j));
							if (j == filecount) {
								cachedFileDatas.put(i, frame_buffer);
								LogUtil.e("SENTER.DEVICE_LOG",
										"整合文件:"
												+ BinaryHelper
														.toHexString(frame_buffer) +String.format("%d",frame_buffer.length));
							}
						}
					}

				}
				
				// READ_OK is set only after every file has been read. notify needs the monitor
				// held, which is why it sits inside the synchronized block.
				card.setCardStatus(CachedCardStatus.READ_OK);
				card.notify();
			}
			return true;
		}
	}

}
