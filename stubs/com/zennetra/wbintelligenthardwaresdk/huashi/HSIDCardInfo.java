/*
 * Stand-in for the card reader vendor's HSIDCardInfo (vendor driver, not served by any registry):
 * the fields of an identity card that HsSerialPortSDK.Read_Card fills.
 */
package com.zennetra.wbintelligenthardwaresdk.huashi;

public class HSIDCardInfo {
    String peopleName;
    String sex;
    String people;
    String birthDay;
    String addr;
    String idCard;
    String department;
    String strartDate;
    String endDate;
    byte[] wltData;

    public String getPeopleName() {
        return peopleName;
    }

    public String getSex() {
        return sex;
    }

    public String getPeople() {
        return people;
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

    public String getStrartDate() {
        return strartDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public byte[] getwltdata() {
        return wltData;
    }
}
