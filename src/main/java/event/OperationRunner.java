package event;

import eas.command2.EasCommand;

import sync.result.SyncResult2;

/** Runs one command of an account's sync thread and keeps its result. */
public interface OperationRunner {
    void runOperation(EasCommand command, SyncResult2 syncResult);
}
