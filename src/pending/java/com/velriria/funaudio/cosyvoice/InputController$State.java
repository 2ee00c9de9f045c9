package com.velriria.funaudio.cosyvoice;

public enum InputController$State {
    IDLE, MODIFY_APPLYING
}
