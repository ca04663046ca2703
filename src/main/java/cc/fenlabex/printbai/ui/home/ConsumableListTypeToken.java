package cc.fenlabex.printbai.ui.home;

import cc.fenlabex.printbai.data.module.ConsumableModule;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Subclass that keeps List<ConsumableModule> as a Gson type. The constructor argument is unused.
 */
class ConsumableListTypeToken extends TypeToken<List<ConsumableModule>> {
    ConsumableListTypeToken(MainFragment mainFragment) {
    }
}
