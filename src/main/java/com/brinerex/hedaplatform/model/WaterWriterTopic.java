/*
 * Holds one scoring topic's name, number, type and date, all as text, with plain accessors and no
 * parsing, so Number is never checked as numeric here.
 */
package com.brinerex.hedaplatform.model;

public class WaterWriterTopic
{
    /*
Nm	：“昨日打分题目”
Number	：“10”
Tp	：“多选”
Date	：”发布日期”
 */
    private String Nm;
    private String Number;
    private String Tp;
    /**
     * Stored as text; no java.util.Date is involved.
     */
    private String Date;

    public String getTp()
    {
        return Tp;
    }

    public void setTp(String tp)
    {
        Tp = tp;
    }

    public String getNumber()
    {
        return Number;
    }

    public void setNumber(String number)
    {
        Number = number;
    }

    public String getNm()
    {
        return Nm;
    }

    public void setNm(String nm)
    {
        Nm = nm;
    }

    public String getDate()
    {
        return Date;
    }

    public void setDate(String date)
    {
        Date = date;
    }
}
