/*
 * Reads the version, application name and exercise from the properties that FabricaUtilitarios
 * returns, looking them up on each call.
 */
package serpro.ppgd.irpf.util;

import serpro.ppgd.negocio.util.FabricaUtilitarios;

/**
 * Dados da aplicacao lidos de aplicacao.properties.
 */
public final class AplicacaoPropertiesUtil {

    private AplicacaoPropertiesUtil() {
    }

    public static String getVersao() {
        // Nothing is cached here, so every call goes back to FabricaUtilitarios.getProperties().
        return FabricaUtilitarios.getProperties().getProperty("versao");
    }

    public static String getNomeAplicacao() {
        return FabricaUtilitarios.getProperties().getProperty("nome_aplicacao");
    }

    public static String getExercicio() {
        return FabricaUtilitarios.getProperties().getProperty("exercicio");
    }
}
