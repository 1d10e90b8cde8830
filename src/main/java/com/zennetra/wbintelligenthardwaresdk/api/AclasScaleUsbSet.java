/*
 * Bridges the Aclas USB scale driver to any number of listeners. The constructor builds a fan-out
 * listener over a list, plus a driver listener that converts each driver return code into this
 * class's RTNCODE before handing it to the fan-out. The open flag is set as a side effect of that
 * conversion when the driver reports an open success, and close clears it. setZero and setTare
 * consult the flag to choose between sending the command and reporting failure. Listeners added
 * before open receive every later callback, including the codes this class emits itself.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import aclasdriver.AclasScaleUsb;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 通过usb通讯读取电子秤数据
 */
public class AclasScaleUsbSet {
    /**
     * Single dispatch point: both driver callbacks and this class's own status reports go through
     * it to every listener in the list.
     */
    private final OnScaleListener mUsbListener;
    private final AclasScaleUsb mAclasScaleUsb;
    /**
     * Plain ArrayList in add order. The same listener added twice is called twice, and changing
     * the list from inside a callback can throw ConcurrentModificationException during dispatch.
     */
    private final List<OnScaleListener> mOnScaleListenerList;
    /**
     * Becomes true only in handleRTNCode on an open-success code, and false only in close.
     */
    private boolean isOpen=false;

    public AclasScaleUsbSet(Context context){
    mOnScaleListenerList = new ArrayList<>();
    mUsbListener = new OnScaleListener() {
        @Override
        public void onReturnInfo(RTNCODE rtncode, String strInfo) {
            for (OnScaleListener onScaleListener : mOnScaleListenerList) {
                onScaleListener.onReturnInfo(rtncode, strInfo);
            }
        }

        @Override
        public void onRevWeight(RTNCODE rtncode, float fWeight, boolean bStable, String strInfo) {
            for (OnScaleListener onScaleListener : mOnScaleListenerList) {
                onScaleListener.onRevWeight(rtncode, fWeight, bStable, strInfo);
            }
        }
    };
    AclasScaleUsb.AclasScaleUsbListener scaleUsbListener = new AclasScaleUsb.AclasScaleUsbListener() {
        @Override
        public void OnReturnInfo(AclasScaleUsb.RTNCODE rtncode, String strInfo) {
            mUsbListener.onReturnInfo(handleRTNCode(rtncode), strInfo);
        }

        @Override
        public void OnRcvWeight(AclasScaleUsb.RTNCODE rtncode, float fWeight, boolean bStable, String strInfo, int iFun) {
            // The driver's iFun value is dropped; listeners get the mapped code, weight, stability
            // flag and text.
            mUsbListener.onRevWeight(handleRTNCode(rtncode), fWeight, bStable, strInfo);
        }
    };
    mAclasScaleUsb = new AclasScaleUsb(context, scaleUsbListener);
}


    public void setUsbListener(OnScaleListener listener) {
        this.mOnScaleListenerList.add(listener);
    }

    public void removeListener(OnScaleListener listener) {
        this.mOnScaleListenerList.remove(listener);
    }

    public List<OnScaleListener> getOnScaleListenerList() {
        // Returns the live list, so changes made through it alter who receives callbacks.
        return mOnScaleListenerList;
    }

    public void clearOnScaleListenerList() {
        this.mOnScaleListenerList.clear();
    }

    public enum RTNCODE {
        /**
         * 返回码
         */
        RTNCODE_OPENSUCCESS,    // 返回码-打开usb成功
        RTNCODE_INITSCALESUCCESS,    // 初始化调用成功
        RTNCODE_GETDATESUCCESS,        // 读取返回值成功
        RTNCODE_GETDATEERROR,        // 读取返回值错误
        ERRCODE_USBNOSUPPORT,         // usb 没有支持
        ERRCODE_OPENFAIL,                // 打开usb失败
        ERRCODE_INITFAIL,                // 初始化失败
        ERRCODE_NOPERMISSION,        // 读写权限失败
        ERRCODE_NEEDUPDATE,    // 需要更新
        RTNCODE_DEVICENUM,        // 设备总数
        RTNCODE_USBUNMOUNT,    // 返回usb已卸载
        RTNCODE_GRANTPERMISSION,//读写权限赋予成功
        RTNCODE_GETID, // 设备识别码
        /**
         * handleRTNCode never produces the five codes starting here. The tare and zero codes come
         * only from setTare and setZero, and RTNCODE_SCALE_OPEN_FAIL only from open.
         */
        RTNCODE_SCALE_OPEN_FAIL,        // 电子秤usb-打开失败
        RTNCODE_SET_TARE_SUCCESS,        // 电子秤usb-置皮重成功
        RTNCODE_SET_TARE_FAIL,        // 电子秤usb-置皮重失败
        RTNCODE_SET_ZERO_SUCCESS,        // 电子秤usb-置零成功
        RTNCODE_SET_ZERO_FAIL,        // 电子秤usb-置零失败
        RTNCODE_UNKNOW,        // 未知

    }

    public interface OnScaleListener {
        //String strInfo为返回信息字符串，可直接在Activity中显示
        void onReturnInfo(RTNCODE rtncode, String strInfo);
        //fWeight为获取的重量，可直接在Activity中显示，bStable是否稳定，strInfo是有关返回的说明
        void onRevWeight(RTNCODE rtncode, float fWeight, boolean bStable, String strInfo);
    }

    /**
     * Maps driver codes by name one to one, and any other driver value becomes RTNCODE_UNKNOW. For
     * example, RTNCODE_OPENSUCCESS maps to itself and also sets isOpen, which is the only way the
     * open flag turns on.
     */
    private RTNCODE handleRTNCode(AclasScaleUsb.RTNCODE rtncode) {
        RTNCODE result;
        switch (rtncode) {
            case RTNCODE_OPENSUCCESS:
                result = RTNCODE.RTNCODE_OPENSUCCESS;
                isOpen=true;
                break;
            case RTNCODE_INITSCALESUCCESS:
                result = RTNCODE.RTNCODE_INITSCALESUCCESS;
                break;
            case RTNCODE_GETDATESUCCESS:
                result = RTNCODE.RTNCODE_GETDATESUCCESS;
                break;
            case RTNCODE_GETDATEERROR:
                result = RTNCODE.RTNCODE_GETDATEERROR;
                break;
            case ERRCODE_USBNOSUPPORT:
                result = RTNCODE.ERRCODE_USBNOSUPPORT;
                break;
            case ERRCODE_OPENFAIL:
                result = RTNCODE.ERRCODE_OPENFAIL;
                break;
            case ERRCODE_INITFAIL:
                result = RTNCODE.ERRCODE_INITFAIL;
                break;
            case ERRCODE_NOPERMISSION:
                result = RTNCODE.ERRCODE_NOPERMISSION;
                break;
            case ERRCODE_NEEDUPDATE:
                result = RTNCODE.ERRCODE_NEEDUPDATE;
                break;
            case RTNCODE_DEVICENUM:
                result = RTNCODE.RTNCODE_DEVICENUM;
                break;
            case RTNCODE_USBUNMOUNT:
                result = RTNCODE.RTNCODE_USBUNMOUNT;
                break;
            case RTNCODE_GRANTPERMISSION:
                result = RTNCODE.RTNCODE_GRANTPERMISSION;
                break;
            case RTNCODE_GETID:
                result = RTNCODE.RTNCODE_GETID;
                break;
            default:
                result = RTNCODE.RTNCODE_UNKNOW;
                break;
        }
        return result;
    }

    /**
     * 打开usb
     */
    public void open() {
        if (mAclasScaleUsb != null) {
            // Always opens device index 0. Any return from AclasOpen is not used, and isOpen
            // changes only when the driver listener delivers an open-success code.
            int iDevNo = 0;
            mAclasScaleUsb.AclasOpen(iDevNo);
        } else {
            mUsbListener.onReturnInfo(RTNCODE.RTNCODE_SCALE_OPEN_FAIL, "open scale fail");
        }
    }

    public void close() {
        // Clears isOpen after asking the driver to close, so later setZero and setTare calls
        // report failure until a new open success arrives.
        mAclasScaleUsb.AclasClose();
        isOpen=false;
    }

    /**
     * 置零功能
     */
    public void setZero() {
        // Success is reported right after the command is issued, based on isOpen alone and not on
        // a reply from the scale.
        if(isOpen) {
            mAclasScaleUsb.AclasZero();
            mUsbListener.onReturnInfo(RTNCODE.RTNCODE_SET_ZERO_SUCCESS, "");
        }else{
            mUsbListener.onReturnInfo(RTNCODE.RTNCODE_SET_ZERO_FAIL, "");
        }
    }

    /**
     * 置皮重
     */
    public void setTare() {
        if(isOpen) {
            mAclasScaleUsb.AclasTare();
            mUsbListener.onReturnInfo(RTNCODE.RTNCODE_SET_TARE_SUCCESS, "");
        }else{
            mUsbListener.onReturnInfo(RTNCODE.RTNCODE_SET_TARE_FAIL, "");
        }
    }

    /**
     * 扫描功能
     */
    public void scan() {
        // Calls the driver's scan without checking isOpen.
        mAclasScaleUsb.AclasScan();
    }

}
