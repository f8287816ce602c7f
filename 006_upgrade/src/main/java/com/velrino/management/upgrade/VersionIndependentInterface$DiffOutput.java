package com.velrino.management.upgrade;
