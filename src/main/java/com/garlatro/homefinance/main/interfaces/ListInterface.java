package com.garlatro.homefinance.main.interfaces;

/**
 * Интерфейс для списков
 */
public interface ListInterface {


    /**
     * Обновляем список
     */
    void updateList();

}
