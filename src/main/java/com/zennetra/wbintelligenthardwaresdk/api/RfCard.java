/*
 * Drives an RF card reader over a serial port at 19200 baud. open probes the port with a one-off
 * command, and on a reply starting with DD11EF it reopens the port through a SerialPortManager and
 * starts SendThread, which keeps sending a card poll. Every received chunk goes to handleData,
 * which splits it into DD11EF-headed frames, checks the command byte and reports through
 * OnRfCardListener. readUidBlock and writeUidBlock pause the poll and send a CRC-protected
 * command. mUid and mBlockData hold that pending request until its reply clears them, and polling
 * then resumes.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.dewo.tzc.dewoserialport.util.SerialPortUtil;
import com.kongqw.serialportlibrary.SerialPortManager;
import com.kongqw.serialportlibrary.listener.OnSerialPortDataListener;
import com.zennetra.wbintelligenthardwaresdk.interf.CheckPortListener;
import com.zennetra.wbintelligenthardwaresdk.utils.MyFunc;
import com.zennetra.wbintelligenthardwaresdk.utils.SerialPortUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RfCard {
	private static final String TAG = RfCard.class.getSimpleName();
	private final int BAUD = 19200;
	/**
	 * 无卡
	 */
	public static final int CARD_NO_LABEL = 0x94;
	/**
	 * 读卡成功
	 */
	public static final int CARD_READ_SUCCESS = 0x59;

	/**
	 * 读卡失败
	 */
	public static final int CARD_READ_FAIL = 0x95;

	/**
	 * 环境噪音过大
	 */
	public static final int AMBIENT_NOISE_TOO_LARGE = 0x58;

	/**
	 * 写卡成功
	 */
	public static final int CARD_WRITE_SUCCESS = 0x68;

	/**
	 * 写卡失败
	 */
	public static final int CARD_WRITE_FAIL = 0x69;
	/**
	 * A non-empty mUid marks a block read or write in progress for that card. handleData reports
	 * read and write outcomes only while it is set, and empties it afterwards. A non-empty
	 * mBlockData marks the pending request as a write.
	 */
	private String mUid;
	private String mBlockData;
	private SendThread mSendThread;

	private final OnRfCardListener mOnRfCardListener;

	public RfCard(OnRfCardListener onRfCardListener) {
		mOnRfCardListener = onRfCardListener;
	}

	/**
	 * Set when the probe reply arrives. The timeout runnable in open reads it to decide whether to
	 * report failure.
	 */
	private boolean openFlag = false;

	/**
	 * Needs a thread with a Looper, since new Handler() binds to the calling thread's looper.
	 * checkPortListener receives true when a probe reply arrives. It receives false if no reply
	 * comes within 3000 ms or if the port cannot be started.
	 */
	public void open(String path, CheckPortListener checkPortListener) {
		SerialPortUtil portUtil = SerialPortUtil.getInstance();
		openFlag = false;
		Handler handler = new Handler();
		// Timeout posted for 3000 ms. The reply handler removes it on success. Otherwise it
		// reports false and closes the probe connection.
		Runnable runnable = () -> {
			if (!openFlag) {
				if (null != checkPortListener) {
					checkPortListener.result(false);
				}
				try {
					portUtil.closeSerialPort();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		portUtil.setPath(path);
		portUtil.setBaudrate(BAUD);
		portUtil.setSerilaPortResult(comBean -> {
			String receiveMsg = MyFunc.ByteArrToHex(comBean.bRec);
			// On the probe reply, the probe connection is closed before setSerialPort reopens the
			// same path through SerialPortManager for normal use.
			if (receiveMsg.startsWith("DD11EF")) {
				openFlag = true;
				if (null != checkPortListener) {
					checkPortListener.result(true);
				}
				handler.removeCallbacks(runnable);
				try {
					portUtil.closeSerialPort();
				} catch (Exception e) {
					e.printStackTrace();
				}
				setSerialPort(path);
			}
		});
		handler.postDelayed(runnable, 3000);
		try {
			portUtil.startSerialPort(0, 200);
			// The probe command goes out through the handler 200 ms after the port is started.
			handler.postDelayed(() -> portUtil.sendData("DD11EF090000000FA8"), 200);
		} catch (IOException | SecurityException e) {
			e.printStackTrace();
			if (null != checkPortListener) {
				checkPortListener.result(false);
			}
			handler.removeCallbacks(runnable);
		}
	}

	/**
	 * Each received chunk is hex-encoded and passed to handleData. SendThread is resumed before
	 * start, so card polling begins at once.
	 */
	private void setSerialPort(String path) {
		mSerialPortManager = SerialPortUtils.getInstance(TAG);
		mSerialPortManager.openSerialPort(new File(path), BAUD);
		mSerialPortManager.setOnSerialPortDataListener(new OnSerialPortDataListener() {
			@Override
			public void onDataReceived(byte[] bytes) {
				String receiveMsg = MyFunc.ByteArrToHex(bytes);
				Log.i(TAG, "setSerialPort: " + receiveMsg);
				handleData(receiveMsg);
			}

			@Override
			public void onDataSent(byte[] bytes) {

			}
		});
		//初始化循环线程
		mSendThread = new SendThread();
		mSendThread.setResume();
		mSendThread.start();
	}

	private void handleData(String receiveMsg) {
		//非读卡反馈，不接收
		if (!receiveMsg.contains("DD11EF")) {
			return;
		}
		List<String> dataList = new ArrayList<>();
		StringBuilder dataItem = new StringBuilder();
		char[] cs = receiveMsg.toCharArray();
		String str;
		//读卡反馈拆分
		for (int i = 0; i < cs.length; i += 2) {
			str = cs[i] + "" + cs[i + 1];
			if (dataItem.length() != 0 && str.equals("DD")) {
				if (i + 5 < cs.length) {
					if ((str + cs[i + 2] + cs[i + 3] + cs[i + 4] + cs[i + 5]).equals("DD11EF")) {
						dataList.add(dataItem.toString());
						dataItem = new StringBuilder("DD");
						continue;
					}
				}
			}
			dataItem.append(str);
		}
		dataList.add(dataItem.toString());
		String cmd;
		for (String data : dataList) {
			// A frame of 14 characters or fewer stops processing of itself and all later frames.
			// Longer frames carry the command at characters 10–11 and the status at characters
			// 12–13.
			if (data.length() <= 14) {
				break;
			}
			cmd = data.substring(10, 12);
			String checkCmd = data.substring(12, 14);
			//有卡状态返回
			if (cmd.equals("01")) {
				//环境噪音过大
				if (checkCmd.equals("58")) {
					if (mOnRfCardListener != null) {
						mOnRfCardListener.feedback(AMBIENT_NOISE_TOO_LARGE);
					}
					continue;
				}
				//没卡
				if (checkCmd.equals("94")) {
					if (mOnRfCardListener != null) {
						mOnRfCardListener.feedback(CARD_NO_LABEL);
					}
					continue;
				}
				//有卡，记录uid
				if (data.startsWith("130101010100", 6) && data.length() >= 38) {
					String uid = data.substring(18, 34); // 卡片唯一标识UID
					String checkedData = data.substring(0, 34);
					String receivedCheckCode = data.substring(34, 38);
					String checkCode = CRC16_X25(MyFunc.HexToByteArr(checkedData));
					if (!TextUtils.isEmpty(receivedCheckCode) && !TextUtils.isEmpty(checkCode)) {
						if (MyFunc.HexToInt(receivedCheckCode) == MyFunc.HexToInt(checkCode)) {
							// 发送UID反馈
							if (mOnRfCardListener != null)
								mOnRfCardListener.readUid(uid);
						}
					} else {
						break;
					}
				}
			} else if (cmd.equals("23")) {
				// 读取具体扇区返回
				if (data.startsWith("01", 12)) {
					int size = Integer.parseInt(data.substring(14, 16), 16);
					if (data.length() < (18 + size * 2)) {
						continue;
					}
					String blockData = data.substring(18, 18 + size * 2);
					if (mOnRfCardListener != null && !TextUtils.isEmpty(mUid)) {
						mOnRfCardListener.readBlockData(blockData);
						mOnRfCardListener.feedback(CARD_READ_SUCCESS);
						mUid = "";
					}
				} else if (data.startsWith("95", 12)) {
					// 读卡失败
					if (mOnRfCardListener != null && !TextUtils.isEmpty(mUid)) {
						mOnRfCardListener.feedback(CARD_READ_FAIL);
						mUid = "";
					}
				}
			} else if (cmd.equals("24")) {
				// 写数据返回
				if (mOnRfCardListener != null) {
					if (data.startsWith("59", 12) && !TextUtils.isEmpty(mUid)) {
						// 写卡成功
						mOnRfCardListener.feedback(CARD_WRITE_SUCCESS);
						mUid = "";
						mBlockData = "";
					} else if (data.startsWith("97", 12) && !TextUtils.isEmpty(mUid)) {
						// 写卡失败
						mOnRfCardListener.feedback(CARD_WRITE_FAIL);
						mUid = "";
						mBlockData = "";
					} else if (data.startsWith("95", 12) && !TextUtils.isEmpty(mUid)) {
						// 写卡失败
						mOnRfCardListener.feedback(CARD_WRITE_FAIL);
						mUid = "";
						mBlockData = "";
					}
				}
			}
		}
		//使用完成，恢复循环
		if (TextUtils.isEmpty(mUid)) {
			if (mSendThread.suspendFlag) {
				new Thread(() -> {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (mSendThread != null) {
						mSendThread.setResume();
					}
				}).start();
			}
		} else if (!TextUtils.isEmpty(mBlockData)) {
			writeUidBlock(mUid, mBlockData);
		} else {
			readUidBlock(mUid);
		}
	}

	//发送循环线程
	private class SendThread extends Thread {
		public volatile boolean suspendFlag = true;

		@Override
		public void run() {
			super.run();
			while (!isInterrupted()) {
				synchronized (this) {
					while (suspendFlag) {
						try {
							wait();
						} catch (InterruptedException e) {
							return; // close ended polling
						}
					}
				}
				//循环查询有无卡片
				mSerialPortManager.sendBytes(MyFunc.HexToByteArr("DD11EF09000100D7B1"));
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		public void setSuspendFlag() {
			this.suspendFlag = true;
		}

		public synchronized void setResume() {
			this.suspendFlag = false;
			notify();
		}

	}

	private SerialPortManager mSerialPortManager;

	/**
	 * 关闭串口
	 *
	 * @throws Exception
	 */
	public void close() throws Exception {
		if (mSerialPortManager == null) {
			return;
		}
		if (mSendThread != null) {
			mSendThread.setSuspendFlag();
			mSendThread.interrupt();
		}
		mSerialPortManager.closeSerialPort();
	}

	/**
	 * readBlockData is called before feedback(CARD_READ_SUCCESS) for the same reply. readUid is
	 * called once per CRC-valid card-present frame.
	 */
	public interface OnRfCardListener {
		// 读取到UID
		void readUid(String uid);

		// 读取到扇区的返回数据
		void readBlockData(String hex);

		// 状态反馈
		void feedback(int feedback);
	}

	/**
	 * 读取扇区数据
	 *
	 * @param uid 卡片UID
	 */
	public void readUidBlock(String uid) {
		if (TextUtils.isEmpty(uid)) {
			return;
		}
		mUid = uid;
		String cmdArg = "DD11EF13002301" + uid + "0001";
		byte[] toByteArray = MyFunc.HexToByteArr(cmdArg);
		String checkCode = CRC16_X25(toByteArray);
		if (!TextUtils.isEmpty(checkCode)) {
			cmdArg = cmdArg + checkCode;
			if (mSerialPortManager != null) {
				suspendSendThread(cmdArg);
			}
		} else {
			readUidBlock(uid);
		}

	}

	/**
	 * 写入数据
	 *
	 * @param uid
	 * @param data
	 */
	public void writeUidBlock(String uid, String data) {
		if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(data)) {
			return;
		}
		mUid = uid;
		mBlockData = data;
		// The frame's length byte counts all its bytes: 20 around the data, CRC included.
		StringBuilder cmdArg = new StringBuilder("DD11EF").append(String.format("%02x", 20 + data.length() / 2))
				.append("002401").append(uid).append("0001");
		int length = data.length() / 2;
		cmdArg.append(String.format("%02x", length)).append(data);
		byte[] toByteArray = MyFunc.HexToByteArr(cmdArg.toString());
		String checkCode = CRC16_X25(toByteArray);
		if (!TextUtils.isEmpty(checkCode)) {
			cmdArg.append(checkCode);
			if (mSerialPortManager != null) {
				suspendSendThread(cmdArg.toString());
			}
		} else {
			writeUidBlock(uid, data);
		}
	}

	/**
	 * CRC校验码
	 *
	 * @param byData
	 * @return
	 */
	private String CRC16_X25(byte[] byData) {
		int wCRCin = 0xFFFF;
		int wCPoly = 0x8408;
		for (byte aByData : byData) {
			wCRCin ^= aByData & 0xff;
			for (int j = 0; j < 8; j++) {
				if ((wCRCin & 0x0001) != 0) {
					wCRCin >>= 1;
					wCRCin ^= wCPoly;
				} else {
					wCRCin >>= 1;
				}
			}
		}
		wCRCin ^= 0xFFFF;
		// 补足4位，低字节在前
		String ch = String.format("%04x", wCRCin);
		if (ch.length() > 3) {
			String c1 = ch.substring(0, 2);
			String c2 = ch.substring(2, 4);
			return c2 + c1;
		}
		return "";
	}

	/**
	 * Pauses polling, then sends the command from a helper thread after 500 ms. The poll loop
	 * checks its flag only once per 50 ms cycle, so the delay lets it reach wait() first. Polling
	 * stays paused until handleData resumes it. With no poll thread, the command is sent
	 * immediately.
	 */
	private void suspendSendThread(String cmd) {
		if (mSendThread != null) {
			mSendThread.setSuspendFlag();
			new Thread(() -> {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mSerialPortManager.sendBytes(MyFunc.HexToByteArr(cmd));
			}).start();
		} else {
			mSerialPortManager.sendBytes(MyFunc.HexToByteArr(cmd));
		}
	}
}
