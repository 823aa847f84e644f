package com.garsavan.ads.service

/** Gives a new request id on each call. */
typealias RequestIdGenerator = () -> String
