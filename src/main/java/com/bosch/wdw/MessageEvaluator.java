package com.bosch.wdw;

import com.bosch.wdw.impl.me.data.ServerMessage;

/**
 * An external evaluation of server messages, used instead of the SDK's own when configured.
 */
public interface MessageEvaluator {

    WarningEvent evaluateMessage(ServerMessage message);
}
