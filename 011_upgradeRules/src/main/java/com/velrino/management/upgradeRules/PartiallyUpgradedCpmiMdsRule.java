package com.velrino.management.upgradeRules;

public class PartiallyUpgradedCpmiMdsRule {}
