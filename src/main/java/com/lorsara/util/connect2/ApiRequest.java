package com.lorsara.util.connect2;

import com.lorsara.util.connect2.gson.metadata.AttributeValidator;

/**
 * This is the base class for API requests.
 */
public abstract class ApiRequest
{
    public AttributeValidator.ValidateResult[] checkDependency(boolean isOpenObject)     
    {
        return null;
    }
}
