package com.velrotra.app
