// Stand-in for the broker's extension SDK type: a paused output that the extension resumes later.
package com.hivemq.extension.sdk.api.async;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public interface Async<T> {

    enum Status { RUNNING, CANCELED }

    @NotNull T getOutput();

    void resume();

    @NotNull Status getStatus();
}
