/*
 * Lets a ViewModel run a block on the main thread through a Handler bound to the main Looper.
 */
package ru.raltenor.core.util

import android.arch.lifecycle.ViewModel
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors

private val ViewModel.executor: Executor by lazy { Executors.newFixedThreadPool(2) }

/**
 * A top-level lazy delegate means every ViewModel shares one Handler, created on first use.
 */
private val ViewModel.handler: Handler by lazy { Handler(Looper.getMainLooper()) }

fun ViewModel.postToMain(action: () -> Unit) {
    handler.post(action)
}
