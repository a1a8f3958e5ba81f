/*
 * Keeps a fixed table from advancement keys to Russian titles, filled once when the class loads.
 * Lookups go through translate, which returns the key itself when the table has no entry.
 */
package com.cyvezo.exampleplugin;

import java.util.HashMap;
import java.util.Map;

/**
 * Local Russian advancement titles.
 */
public final class AdvancementNames {

    /**
     * Written only by the static block below. No method changes it afterwards, so every later call
     * only reads it.
     */
    private static final Map<String, String> RU = new HashMap<>();

    static {
        // --- Story ---
        RU.put("story/root", "История");
        // Keys are bare "category/name" paths with no namespace in front, so a lookup finds an
        // entry only when it is given exactly that form. A second put with the same key would
        // replace the first title.
        RU.put("story/mine_stone", "Добыча камня");
        RU.put("story/upgrade_tools", "Улучшение инструментов");
        RU.put("story/smelt_iron", "Выплавка железа");
        RU.put("story/obtain_armor", "Получение брони");
        RU.put("story/enter_the_end", "Вход в Энд"); 

        // --- Nether ---
        RU.put("nether/root", "Незер");
        RU.put("nether/find_fortress", "Найди крепость");
        RU.put("nether/find_bastion", "Найди бастион");
        RU.put("nether/return_to_sender", "Верни отправителю");
        RU.put("nether/obtain_blaze_rod", "Получи огненный стержень");
        RU.put("nether/summon_wither", "Призови Визера");
        RU.put("nether/uneasy_alliance", "Хрупкий союз");
        RU.put("nether/all_effects", "Все эффекты");

        // --- End ---
        RU.put("end/root", "Энд");
        RU.put("end/find_end_city", "Найди город Энда");
        RU.put("end/elytra", "Элитры");
        RU.put("end/kill_dragon", "Убей дракона");
        RU.put("end/dragon_egg", "Яйцо дракона");

        // --- Adventure ---
        RU.put("adventure/root", "Приключения");
        RU.put("adventure/adventuring_time", "Время приключений");
        RU.put("adventure/sleep_in_bed", "Сон в кровати");
        RU.put("adventure/kill_a_mob", "Убей моба");
        RU.put("adventure/hero_of_the_village", "Герой деревни");
        RU.put("adventure/ol_betsy", "Ол Бетси");
        RU.put("adventure/very_very_frightening", "Очень-очень страшно");
        RU.put("adventure/sniper_duel", "Снайперская дуэль");
        RU.put("adventure/bullseye", "В яблочко");

        // --- Husbandry ---
        RU.put("husbandry/root", "Животноводство");
        RU.put("husbandry/bred_animals", "Разведи животных");
        RU.put("husbandry/tame_an_animal", "Приручи животное");
        RU.put("husbandry/plant_seed", "Посади семя");
        RU.put("husbandry/breed_all_animals", "Разведи всех животных");
        RU.put("husbandry/complete_catalogue", "Полный каталог");
        RU.put("husbandry/tactical_fishing", "Тактическая рыбалка");
        RU.put("husbandry/balanced_diet", "Сбалансированная диета");
        RU.put("husbandry/obtain_netherite_hoe", "Незеритовая мотыга");
    }

    /**
     * The private constructor keeps the class from being instantiated; it is used only through its
     * static method.
     */
    private AdvancementNames() {
    }

    /**
     * @param key the advancement path (e.g. "story/upgrade_tools")
     * @return the translated string, or the key itself if no translation exists
     */
    public static String translate(String key) {
        // For "story/mine_stone" this returns "Добыча камня". An unknown key such as "story/foo"
        // comes back unchanged as "story/foo". A null key returns null, because the map holds no
        // null key.
        return RU.getOrDefault(key, key);
    }
}
