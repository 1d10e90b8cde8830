/*
 * Stand-in for the card reader vendor's HSIDCardInfo (vendor driver, not served by any registry):
 * the fields of an identity card that HsSerialPortSDK.Read_Card fills.
 */
package com.zennetra.wbintelligenthardwaresdk.huashi;

public class HSIDCardInfo {
    String peopleName;
    String sex;
    String nation;
    String birthDay;
    String addr;
    String idCard;
    String department;
    String startDate;
    String endDate;
    byte[] wltData;

    public String getPeopleName() {
        return peopleName;
    }

    public String getSex() {
        return sex;
    }

    public String getNation() {
        return nation;
    }

    public String getBirthDay() {
        return birthDay;
    }

    public String getAddr() {
        return addr;
    }

    public String getIDCard() {
        return idCard;
    }

    public String getDepartment() {
        return department;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public byte[] getWltData() {
        return wltData;
    }
}
