// Stand-in for the platform's library: what a LiveDataSubscriberClient hands the values of a
// running application's variables to, one update thread at a time.
package com.norsavia.design.runtime;

import com.norsavia.design.runtime.data.ILiveData;

public interface ILiveDataSubscriber {

    void dataUpdated(String threadName, ILiveData[] updates);
}
