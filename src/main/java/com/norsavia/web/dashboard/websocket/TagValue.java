/*
 * Copies one live data item into a bean with the tag's name, value, current time and type and
 * status codes remapped for clients.
 */
package com.norsavia.web.dashboard.websocket;

import com.norsavia.design.runtime.data.ILiveData;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TagValue {
	String name;
	long time;
	int status;
	int type;
	Object value;
	
	public TagValue(){}
	
	public TagValue(ILiveData data){
		this.name = data.getVariableName();
		// Variable type 0 gets status 2 and every other type gets 0; type 0 and codes outside 1 to
		// 4 leave type at its default 0, while 1→0, 2→2, 3→1 and 4→3.
		this.status = data.getVariableType() == 0 ? 2: 0;
		this.time = System.currentTimeMillis();
		switch(data.getVariableType()){
		case 0:
			break;
		case 1:
			this.type = 0;
			break;
		case 2:
			this.type = 2;
			break;
		case 3:
			this.type = 1;
			break;
		case 4:
			this.type = 3;
			break;
		}
		this.value = data.getValue();
	}
}
