package serpro.ppgd.irpf;

/**
 * Fachada das declaracoes do IRPF.
 */
public class IRPFFacade {

    private static final IRPFFacade INSTANCIA = new IRPFFacade();

    private IdentificadorDeclaracao idDeclaracaoAberto;

    private IRPFFacade() {
    }

    public static IRPFFacade getInstancia() {
        return INSTANCIA;
    }

    /**
     * Identificador da declaracao aberta na janela principal.
     */
    public IdentificadorDeclaracao getIdDeclaracaoAberto() {
        return idDeclaracaoAberto;
    }

    public void setIdDeclaracaoAberto(IdentificadorDeclaracao idDeclaracaoAberto) {
        this.idDeclaracaoAberto = idDeclaracaoAberto;
    }
}
