package com.alletro.zive.bluetooth
