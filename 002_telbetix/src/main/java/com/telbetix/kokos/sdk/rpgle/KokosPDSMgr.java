package com.telbetix.kokos.sdk.rpgle;

import com.telbetix.rpgparser.execution.JarikoCallback;

import kotlin.Unit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The program status of the programs a configuration runs: a program that ends in error is
 * logged with its error, after the callback set before.
 */
public class KokosPDSMgr {
    private static final Logger LOGGER = LoggerFactory.getLogger(KokosPDSMgr.class);

    public static void managePDS(JarikoCallback jarikoCallback) {
        var onExitPgm = jarikoCallback.getOnExitPgm();
        jarikoCallback.setOnExitPgm((programName, symbolTable, error) -> {
            onExitPgm.invoke(programName, symbolTable, error);
            if (error != null) {
                LOGGER.error("Program {} ended in error: {}", programName, error.getMessage());
            }
            return Unit.INSTANCE;
        });
    }
}
