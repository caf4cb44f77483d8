package serpro.ppgd.irpf.gui.util;

/**
 * Tarefa executada por ProcessoSwing.
 */
public abstract class Tarefa {

    /**
     * Runs on the caller's thread. The result, null included, is returned unchanged by
     * ProcessoSwing.
     */
    public abstract Object definirTarefa();
}
