/*
 * Drives a USB thermal printer through a ThermalService built from the caller's Handler and
 * Context. connect hands a matching UsbDevice to the service and sends a first command, and
 * disconnect closes the link. The other methods build a command byte array from their arguments,
 * using BrightekCommandM, PrinterTools or ImageCommand, and pass it to usbSendDatas. Only
 * printBarCode checks its input first, and it may skip the send; it reports the outcome by posting
 * a message to the same Handler.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.os.Handler;

import com.brightek.thermallibrary.ImageCommand;
import com.brightek.thermallibrary.ThermalService;
import com.zennetra.wbintelligenthardwaresdk.model.PrinterTools;
import com.zennetra.wbintelligenthardwaresdk.printer.BrightekCommandM;

import java.io.UnsupportedEncodingException;

public class BPrinter {

    /**
     * The same Handler given to ThermalService; in this class only printBarCode uses it, to post
     * result codes 100027 and 100028.
     */
    private final Handler mHandler;
    /**
     * Package-private handle for the USB link that connect opens and disconnect closes; every send
     * goes through it.
     */
    ThermalService mThermalService;

    /**
     * No device is passed here; connect supplies it later through usbConns.
     */
    public BPrinter(final Handler handler, Context c) {
        mThermalService = new ThermalService(handler, c);
        this.mHandler = handler;
    }

    /**
     * @param device 连接打印机的设备
     * @return true 连接成功
     * @brief 连接打印机
     */
    public boolean connect(UsbDevice device) {
        // Only a device with USB vendor id 0x0483 is accepted; any other returns false without
        // touching the service. A true result means the device was handed over and t1b40 was sent,
        // not that the printer answered.
        if (device.getVendorId() == 0x0483) {
            mThermalService.usbConns(device);
            mThermalService.usbSendDatas(BrightekCommandM.t1b40());
            return true;
        }
        return false;
    }


    /**
     * @brief 断开与打印机的连接
     */
    public void disconnect() {
        mThermalService.usbCloses();
    }

    /**
     * Sends the t0D command on its own, while feed sends t0A; neither sends any text.
     */
    public void enter() {
        mThermalService.usbSendDatas(BrightekCommandM.t0D());
    }

    /**
     * @brief 打印回车换行
     */
    public void feed() {
        mThermalService.usbSendDatas(BrightekCommandM.t0A());
    }

    /**
     * @param lineCount 走纸行数
     * @brief 走纸
     */
    public void feedPaper(int lineCount) {
        // lineCount goes to t1b4a unchanged; this class does no range check here or in the setters
        // below.
        mThermalService.usbSendDatas(BrightekCommandM.t1b4a(lineCount));
    }

    /**
     * @param type 打印类型
     * @brief 选择打印字体
     */
    public void chooseLib(int type) {
        mThermalService.usbSendDatas(BrightekCommandM.t1b38(type));
    }

    /**
     * @param pGray 打印灰度
     * @brief 灰度打印
     */
    public void grayscalePrint(int pGray) {
        mThermalService.usbSendDatas(BrightekCommandM.t1b6d(pGray));
    }

    /**
     * @param pWidth 字符宽度
     * @brief 设置打印字符宽度
     */
    public void setPrintWidth(int pWidth) {
        mThermalService.usbSendDatas(BrightekCommandM.t1b55(pWidth));
    }

    /**
     * @param pValue 字符高度
     * @brief 设置打印字符高度
     */
    public void setPrintHeight(int pValue) {
        mThermalService.usbSendDatas(BrightekCommandM.t1b56(pValue));
    }

    /**
     * @param pValue 字符大小
     * @brief 设置打印字符大小
     */
    public void setPrintSize(int pValue) {
        mThermalService.usbSendDatas(BrightekCommandM.t1b57(pValue));
    }

    /**
     * @param type 下划线参数
     * @brief 设置单字符下划线
     */
    public void printUnderLine(int type) {
        mThermalService.usbSendDatas(BrightekCommandM.t1b2d(type));
    }

    /**
     * @param pValue 上划线参数
     * @brief 设置上划线
     */
    public void printOverLine(int pValue) {
        mThermalService.usbSendDatas(BrightekCommandM.t1b2b(pValue));
    }

    /**
     * @param pValue 反白
     * @brief 设置反白，开关
     */
    public void reverseColor(int pValue) {
        mThermalService.usbSendDatas(BrightekCommandM.t1b69(pValue));
    }

    /**
     * @brief 镜像设置
     */
    public void reverseDirection(int pValue) {
        mThermalService.usbSendDatas(BrightekCommandM.t1b63(pValue));
    }

    /**
     * @param pLevel 旋转参数
     * @brief 字符顺时针旋转打印
     */
    public void charRotationPrint(int pLevel) {
        mThermalService.usbSendDatas(BrightekCommandM.t1c49(pLevel));
    }

    /**
     * @param pValue 行间距参数
     * @brief 设置默认行间距
     */
    public void setLineSpace(int pValue) {
        mThermalService.usbSendDatas(BrightekCommandM.t1b31(pValue));
    }

    /**
     * @param pSpace 单字间间距
     * @brief 设置单字间间距
     */
    public void setTextSpace(int pSpace) {
        mThermalService.usbSendDatas(BrightekCommandM.t1b70(pSpace));
    }

    /**
     * @param pType 对齐模式
     * @brief 设置对齐模式
     */
    public void setAlignType(int pType) {
        mThermalService.usbSendDatas(BrightekCommandM.t1b61(pType));
    }

    /**
     * @param position1 第一列起点
     * @param position2 第二列起点
     * @param position3 第三列起点
     * @param str1      第一列字符串
     * @param str2      第二列字符串
     * @param str3      第三列字符串
     * @brief 打印一行三列
     */
    public void verticalTab(int position1, int position2, int position3, String str1, String str2, String str3) {
        // Each of the three strings is paired with its own start position; the String[] overload
        // of verticalTab passes cells without positions to t1b42.
        mThermalService.usbSendDatas(BrightekCommandM.t1b42_3(position1, position2, position3, str1, str2, str3));
    }

    /**
     * @param pData 多个单元数据
     * @brief 打印一行数据
     */
    public void verticalTab(String[] pData) {
        mThermalService.usbSendDatas(BrightekCommandM.t1b42(pData));
    }

    /**
     * @param position1 第一列起点
     * @param position2 第二列起点
     * @param position3 第三列起点
     * @param str1      第一列字符串
     * @param str2      第二列字符串
     * @param str3      第三列字符串
     * @brief 打印一行3列
     */
    public void horizontalTab(int position1, int position2, int position3, String str1, String str2, String str3) {
        mThermalService.usbSendDatas(BrightekCommandM.t1b44_3(position1, position2, position3, str1, str2, str3));
    }

    /**
     * @param wLen  每一列的位置
     * @param pData 每一列的数据
     * @brief 打印一行多列
     */
    public void horizontalTab(int[] wLen, String[] pData) {
        // wLen and pData go to t1b44 together, and their lengths are not compared here.
        mThermalService.usbSendDatas(BrightekCommandM.t1b44(wLen, pData));
    }

    /**
     * @param wRight 打印右空格
     * @brief 设置打印右空格
     */
    public void setRightSpace(int wRight) {
        mThermalService.usbSendDatas(BrightekCommandM.t1b51(wRight));

    }

    /**
     * @param wLeft 打印左空格
     * @brief 设置打印左空格
     */
    public void setLeftSpace(int wLeft) {
        mThermalService.usbSendDatas(BrightekCommandM.t1b6c(wLeft));
    }

    /**
     * @param data 打印文字
     * @brief 打印文字
     */
    public void printText(String data) throws UnsupportedEncodingException {
        // Sends only the encoded bytes, with no line terminator added. If the runtime lacks the
        // gbk charset, UnsupportedEncodingException is thrown before anything is sent.
        mThermalService.usbSendDatas(data.getBytes("gbk"));   // 要转换为gbk才能打印出中文
    }

    /**
     * @param data       打印文字
     * @param textSize   字体大小
     * @param printWidth 打印宽度
     * @param lineCount  行数
     * @brief 打印图片形式文字
     */
    public void printTextImage(String data, int textSize, int printWidth, int lineCount) {
        // textSize, lineCount and printWidth shape the rendered Bitmap, and printWidth is passed a
        // second time so the conversion uses the same width the text was drawn at.
        Bitmap bitmap = PrinterTools.bitmapFromText(textSize, data, printWidth, lineCount);
        mThermalService.usbSendDatas(PrinterTools.print1D76TextImage(bitmap, printWidth));
    }

    /**
     * @param type   条形码类型
     * @param pValue 条形码数值
     * @brief 打印条形码，同时通过Handler告诉APP打印结果
     */
    public void printBarCode(int type, String pValue) {
        // Values for types 65, 66, 67, 68 and 70 are checked first. A value that passes is sent
        // with t1d6b and 100027 is posted; a value that fails sends nothing and posts 100028. Any
        // other type is sent unchecked and always posts 100027.
        switch (type) {
            case 65: {
                // Needs one to eleven ASCII digits: "12345" passes, while "" and "12a" post
                // 100028.
                String regex65 = "^[0-9]{1,11}$";
                if (pValue.matches(regex65)) {
                    mThermalService.usbSendDatas(BrightekCommandM.t1d6b(type, pValue));
                    mHandler.sendEmptyMessage(100027);
                } else {
                    mHandler.sendEmptyMessage(100028);
                }
            }
            break;
            case 66: {
                String regex66 = "^[0-9]{1,7}$";
                // Needs one to seven digits and a leading zero: "0123456" passes, while "1234567"
                // and "01234567" fail.
                if (pValue.matches(regex66) && pValue.startsWith("0")) {
                    mThermalService.usbSendDatas(BrightekCommandM.t1d6b(type, pValue));
                    mHandler.sendEmptyMessage(100027);
                } else {
                    mHandler.sendEmptyMessage(100028);
                }
            }
            break;
            case 67: {
                // Needs one to twelve digits, with no other constraint.
                String regex67 = "^[0-9]{1,12}$";
                if (pValue.matches(regex67)) {
                    mThermalService.usbSendDatas(BrightekCommandM.t1d6b(type, pValue));
                    mHandler.sendEmptyMessage(100027);
                } else {
                    mHandler.sendEmptyMessage(100028);
                }
            }
            break;
            case 68: {
                // Same length rule as type 66 but with no leading-zero requirement, so "1234567"
                // passes here.
                String regex68 = "^[0-9]{1,7}$";
                if (pValue.matches(regex68)) {
                    mThermalService.usbSendDatas(BrightekCommandM.t1d6b(type, pValue));
                    mHandler.sendEmptyMessage(100027);
                } else {
                    mHandler.sendEmptyMessage(100028);
                }
            }
            break;
            case 70: {
                // 偶数位数字
                String regex70 = "^[0-9]+$";
                // Length is tested before the regex: "1234" passes and "123" fails on length. ""
                // has even length but fails the regex, because + needs at least one digit.
                if (pValue.length() % 2 == 0 && pValue.matches(regex70)) {
                    mThermalService.usbSendDatas(BrightekCommandM.t1d6b(type, pValue));
                    mHandler.sendEmptyMessage(100027);
                } else {
                    mHandler.sendEmptyMessage(100028);
                }
            }
            break;
            default: {
                mThermalService.usbSendDatas(BrightekCommandM.t1d6b(type, pValue));
                mHandler.sendEmptyMessage(100027);
            }
            break;
        }
    }

    /**
     * @param pValue 字符打印位置
     * @brief HRI位置
     */
    public void setHRIChar(int pValue) {
        mThermalService.usbSendDatas(BrightekCommandM.t1d48(pValue));
    }

    /**
     * @param wHeight 高度
     * @brief 设置条形码高度
     */
    public void setBarHeight(int wHeight) {
        mThermalService.usbSendDatas(BrightekCommandM.t1d68(wHeight));
    }

    /**
     * @param wWidth 宽度
     * @brief 设置条形码宽度
     */
    public void setBarWidth(int wWidth) {
        mThermalService.usbSendDatas(BrightekCommandM.t1d77(wWidth));
    }

    /**
     * @param pValue 二维码PDF417 数据
     * @brief 打印PDF417
     */
    public void printPDF417(String pValue) {
        mThermalService.usbSendDatas(BrightekCommandM.t1d28Pdf417(pValue));
    }

    /**
     * @param pValue 二维码数值
     * @brief 打印二维码
     */
    public void printQRCode(String pValue) {
        // The whole string goes to t1d28Qr without a length or content check, as in printPDF417.
        mThermalService.usbSendDatas(BrightekCommandM.t1d28Qr(pValue));
    }

    /**
     * @brief 打印位图
     */
    public void printBitmap(Bitmap bitmap, int mode) {
        // mode goes to ImageCommand.print1D76 unchanged; unlike printTextImage, the caller
        // supplies the Bitmap and no width is passed.
        mThermalService.usbSendDatas(ImageCommand.print1D76(bitmap, mode));
    }

    /**
     * @param pMode 类型
     * @brief 加粗模式:1,取消加粗模式:0
     */
    public void bold(int pMode) {
        mThermalService.usbSendDatas(BrightekCommandM.t1f5535(pMode));
    }

    /**
     * @brief 打印机蜂鸣
     */
    public void buzzerBeep() {
        mThermalService.usbSendDatas(BrightekCommandM.t1b1e());
    }


}
