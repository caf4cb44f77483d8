package serpro.ppgd.irpf.util;

import serpro.ppgd.negocio.util.FabricaUtilitarios;

/**
 * Constantes do IRPF lidas das propriedades da aplicacao.
 */
public final class ConstantesGlobaisIRPF {

    /** Versao de testes (propriedade versao_testes): mostra os dados trocados com o barramento. */
    public static final boolean VERSAO_TESTES = Boolean.parseBoolean(FabricaUtilitarios.getProperties().getProperty("versao_testes"));

    /**
     * VERSAO_TESTES is read once at class load. Only "true", in any case, enables it, and a
     * missing property gives false.
     */
    private ConstantesGlobaisIRPF() {
    }
}
