package com.google.gsoncopy.stream;

/**
 *
 * 包含各种类型的枚举类
 */
public enum JsonToken {

    //数组的开始---[
    BEGIN_ARRAY,
    //数组的结束---]
    END_ARRAY,
    //开始对象{
    BEGIN_OBJECT,
    //结束对象}
    END_OBJECT,
    //名字
    NAME,
    //字符串
    STRING,
    //数字类型
    NUMBER,
    //布尔类型
    BOOLEAN,
    //null类型
    NULL,
    //结束标志，是整个json串读取结束的标志位
    END_DOCUMENT
}
