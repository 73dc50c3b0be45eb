// Stand-in for the platform's library: the value of one variable of a running application.
// getValue() is null for TYPE_BAD, a Double for TYPE_NUMBER, a String for TYPE_STRING, a double[]
// for TYPE_NUMBER_ARRAY and a String[] for TYPE_STRING_ARRAY.
package com.norsavia.design.runtime.data;

public interface ILiveData {

    int TYPE_BAD = 0;
    int TYPE_NUMBER = 1;
    int TYPE_STRING = 2;
    int TYPE_NUMBER_ARRAY = 3;
    int TYPE_STRING_ARRAY = 4;

    String getVariableName();

    int getVariableType();

    Object getValue();
}
