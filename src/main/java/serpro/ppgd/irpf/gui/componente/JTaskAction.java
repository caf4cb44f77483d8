package serpro.ppgd.irpf.gui.componente;

/**
 * Tarefa da janela principal: o titulo da sua aba e a classe do painel que ela mostra.
 */
public class JTaskAction {

    private final String titulo;

    /**
     * getTaskActionDoPainel matches on this value, so pass the panel's Class.getName().
     */
    private final String nomeClassePainel;

    public JTaskAction(String titulo, String nomeClassePainel) {
        this.titulo = titulo;
        this.nomeClassePainel = nomeClassePainel;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getNomeClassePainel() {
        return nomeClassePainel;
    }
}
