package com.velrovia.standby_vanilla.jackson;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;

/**
 * Super type token: subclass it anonymously, as in new TypeUtil&lt;List&lt;Slot&gt;&gt;() {}, to keep the
 * generic type for Jackson.
 */
public abstract class TypeUtil<T> extends TypeReference<T> {

    public JavaType getJavaType() {
        return JOM.getInstance().getTypeFactory().constructType(getType());
    }
}
