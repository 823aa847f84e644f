package com.garsavan.ads.service

/** Gives the device's country code on each call. */
typealias CountryCodeProvider = () -> String
