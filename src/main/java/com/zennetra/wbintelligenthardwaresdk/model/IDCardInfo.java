/*
 * Flattens an HSIDCardInfo into plain public fields, each filled once in the constructor from the
 * matching getter, so callers read values without going through the source object.
 */
package com.zennetra.wbintelligenthardwaresdk.model;

import com.zennetra.wbintelligenthardwaresdk.huashi.HSIDCardInfo;

/**
 * 身份证信息
 */
public class IDCardInfo {
    public String name;          // 姓名
    public String sex;           // 性别
    public String nation;        // 民族
    public String birthDay;      // 出生日期
    public String address;       // 住址
    public String idCardNum;     // 身份证号
    public String department;    // 签发机关
    public String startDate;     // 有效期起
    public String endDate;       // 有效期止
    public byte[] wltData;       // 加密照片数据，用 IDCardReader.unpack 解析

    /**
     * A null info throws at the first getter, before any field is set.
     */
    public IDCardInfo(HSIDCardInfo info) {
        name = info.getPeopleName();
        sex = info.getSex();
        nation = info.getNation();
        birthDay = info.getBirthDay();
        address = info.getAddr();
        idCardNum = info.getIDCard();
        department = info.getDepartment();
        startDate = info.getStartDate();
        endDate = info.getEndDate();
        wltData = info.getWltData();
    }
}
