/*
 * Wraps the shared PrinterAPI singleton from the szsicod library as a receipt-printer interface.
 * initPrinter prepares the library with the context, turns output on and connects over USB; after
 * that, every other method forwards one call to the same singleton and returns its result. The
 * context is kept in a static field that the nested receiver reads when it logs a disconnect. The
 * receiver reacts to USB attach and detach broadcasts by disconnecting when the current link is
 * one of the USB transports on the device named in the broadcast, so callers must connect again
 * afterwards; other devices leave the link as it is.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.szsicod.print.escpos.PrinterAPI;
import com.szsicod.print.io.InterfaceAPI;
import com.szsicod.print.io.USBAPI;
import com.szsicod.print.io.UsbNativeAPI;
import com.szsicod.print.log.Logger;
import com.szsicod.print.log.Utils;
import com.zennetra.wbintelligenthardwaresdk.utils.ResourceUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * 小票打印机控制
 */
public class APrinter {

    /**
     * Values for setAlignMode; nothing here checks them, so any int reaches the printer as given.
     */
    public static final int PRINTER_ALIGN_LEFT = 0;
    public static final int PRINTER_ALIGN_CENTER = 1;
    public static final int PRINTER_ALIGN_RIGHT = 2;

    /**
     * Result codes for callers. The methods below do not map results onto them; apart from the
     * fixed values returned from catch blocks, they return the library's int as is.
     */
    public static final int SUCCESS = 0;
    public static final int FAIL = -1;
    public static final int ERR_PARAM = -2;

    public static final int IMPACT_PRINTER = 0;
    public static final int STRINGLONG = -3;
    public static final int NOSUPPROT = -4;
    public static final int THERMAL_PRINTER = 1;

    /**
     * Static so that the static receiver class can read it. Only initPrinter sets it, so the
     * receiver's log lookup uses the context from the last initPrinter call, or null if none has
     * run.
     */
    private static Context mContext;
    /**
     * 初始化打印机
     */
    public int initPrinter(Context context) {
        // Library setup runs first, ahead of storing the context and connecting. The value this
        // method returns is the result of connecting through a new USBAPI.
        Utils.init(context);//在最前面添加
        mContext = context;
        PrinterAPI.getInstance().setOutput(true);
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        context.registerReceiver(new PrinterUsbCastReceiver(), filter);
        InterfaceAPI io = new USBAPI(context);
        return PrinterAPI.getInstance().connect(io);
    }
    /**
     * 断开连接
     */
    public int disconnect() {
        return PrinterAPI.getInstance().disconnect();
    }
    /**
     * 是否连接
     */
    public boolean isConnect()  {
        return PrinterAPI.getInstance().isConnect();
    }
    /**
     * 获取打印机状态
     */
    public int getStatus() {
        return PrinterAPI.getInstance().getStatus();
    }
    /**
     * 打印机切纸命令
     */
    public void fullCut() {
        PrinterAPI.getInstance().fullCut();
    }
    /**
     * 打印机半切命令
     */
    public void halfCut() {
        PrinterAPI.getInstance().halfCut();
    }
    /**
     * 切纸，设置切纸类型和走纸距离
     */
    public int curPaper(int mode,int offset) {
        // Forwards both values unchanged to cutPaper; no range check is made here.
        return  PrinterAPI.getInstance().cutPaper(mode,offset);
    }
    /**
     * 打印并进纸
     */
    public int printAndFeedPaper(int n) {
        return PrinterAPI.getInstance().printAndFeedPaper(n);
    }
    /**
     * 自检命令
     */
    public int selfTestPage() {
        return PrinterAPI.getInstance().selfTestPage();
    }
    /**
     * 打印字符串
     */
    public int printString(String str) {
        // An UnsupportedEncodingException from the library is printed and turned into a return of
        // 1 rather than thrown, so callers see 1 for an encoding failure.
        try {
            return PrinterAPI.getInstance().printString(str);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return 1;
    }
    /**
     * 打印栅格位图命令
     * alg 是否转为灰度
     */
    public int printRasterBitmap(Bitmap bitmap,boolean alg) {
        // Resets the printer and calls initAllPrinter(2) before sending the bitmap, which the
        // one-argument overload does not do. An IOException while sending gives -1.
        PrinterAPI.getInstance().init(); //初始化打印机
        PrinterAPI.getInstance().initAllPrinter(2); //栅格位图
        try {
            return PrinterAPI.getInstance().printRasterBitmap(bitmap,alg);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }
    public int printRasterBitmap(Bitmap bitmap) {
        // Only init() runs before printing here, and the library's one-argument printRasterBitmap
        // is used. An IOException gives -1.
        PrinterAPI.getInstance().init(); //初始化打印机
        try {
            return PrinterAPI.getInstance().printRasterBitmap(bitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }
    public int printBarCode(int sys,String mCode) {
        try {
            // The length argument is taken from mCode, so a null mCode throws NullPointerException
            // before the library is called. An encoding failure returns 1.
            return PrinterAPI.getInstance().printBarCode(sys,mCode.length(),mCode);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return 1;
    }
    /**
     * 修改条码高度
     */
    public void setBarCodeHeight(int val) {
        PrinterAPI.getInstance().setBarCodeHeight(val);
    }
    /**
     * 修改条码宽度
     */
    public void setBarCodeWidth(int val) {
        PrinterAPI.getInstance().setBarCodeWidth(val);
    }
    /**
     * 打印QR Code
     * val String 内容
     * sizeInRow 尺寸大小
    */
    public int printQRCode(String val,int sizeInRow,boolean dot) {
         return PrinterAPI.getInstance().printQRCode(val,sizeInRow,dot);
    }

    public int printPDFCode(String val,int eccLevel,int ccode,int ncolumn) {
        // Arguments reach the library in the order val, eccLevel, ncolumn, ccode, which differs
        // from this method's own parameter order.
        return PrinterAPI.getInstance().printPDFCode(val,eccLevel,ncolumn,ccode);
    }
    /**
     * 打印并走纸
     */
    public void printFeed() {
        PrinterAPI.getInstance().printFeed();
    }
    /**
     * 设置对齐方式
     */
    public int setAlignMode(int val) {
        return PrinterAPI.getInstance().setAlignMode(val);
    }
    /**
     * 设置左边距
     */
    public int setLeftMargin(int val) {
        // The library call gets a fixed 0 as its first argument and val as its second.
        return PrinterAPI.getInstance().setLeftMargin(0, val);
    }
    /**
     * 设置行间距
     */
    public int setLineSpace(int val) {
        return PrinterAPI.getInstance().setLineSpace(val);
    }
    /**
     * 恢复行间距
     */
    public int resetLineSpace() {
        return PrinterAPI.getInstance().setDefaultLineSpace();
    }
    /**
     * 设置字符右间距
     */
    public int setCharRightSpace(int val) {
        return PrinterAPI.getInstance().setCharRightSpace(val);
    }
    /**
     * 设置打印颜色和大小
     */
    public int setPrintColorSize(int val) {
        return PrinterAPI.getInstance().setPrintColorSize(val);
    }

    /**
     * 设置字符大小
     */
    public int setCharSize(int nh,int nl) {
        return PrinterAPI.getInstance().setCharSize(nh, nl);
    }

    public int setInterCharSet(int val) {
        return PrinterAPI.getInstance().setInterCharSet(val);
    }

    public int sendOrder(byte[] val) {
        return  PrinterAPI.getInstance().sendOrder(val);
    }

    public int setAbsolutePosition(int nH,int nL) {
        return PrinterAPI.getInstance().setAbsolutePosition(nH, nL);
    }

    public int setRelativePosition(int nH,int nL) {
        return PrinterAPI.getInstance().setRelativePosition(nH, nL);
    }
    /**
     * 升级打印机固件
     */
    public int updateFirmware(File file) {
        // Hands the file to the library and returns its result; no existence or size check is done
        // here.
        return PrinterAPI.getInstance().updateFirmware(file);
    }
    /**
     * USB监听类
     * android.hardware.usb.action.USB_DEVICE_ATTACHED
     * android.hardware.usb.action.USB_DEVICE_DETACHED
     */
    public static class PrinterUsbCastReceiver extends BroadcastReceiver {
        /**
         * Attach and detach are handled the same way: if the intent carries the device that the
         * current USBAPI or UsbNativeAPI link is on, the printer link is closed and the string
         * resource wb_APrinter_disconnect is logged. Links on other transports are kept. An intent
         * with no action throws NullPointerException at the equals call.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.i("action", action);
            if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (usbDevice != null) {
                    InterfaceAPI io = PrinterAPI.getInstance().getIO();
                    if ((io instanceof USBAPI || io instanceof UsbNativeAPI) && usbDevice.equals(((USBAPI) io).getUsbDevice())) {
                        PrinterAPI.getInstance().disconnect();
                        Log.e("printer", ResourceUtil.getStringById(mContext,"wb_APrinter_disconnect"));
                    }
                }
            } else if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                // An attach of the printer's own device also drops its link, and this receiver
                // never reconnects, so a new connect is needed after that.
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (usbDevice != null) {
                    InterfaceAPI io = PrinterAPI.getInstance().getIO();
                    if ((io instanceof USBAPI || io instanceof UsbNativeAPI) && usbDevice.equals(((USBAPI) io).getUsbDevice())) {
                        PrinterAPI.getInstance().disconnect();
                        Log.e("printer", ResourceUtil.getStringById(mContext,"wb_APrinter_disconnect"));
                    }
                }
            }
        }
    }
}
