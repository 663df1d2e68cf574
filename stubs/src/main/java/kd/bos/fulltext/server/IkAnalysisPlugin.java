// Replaces the search server's IK analysis plug-in (not served by any registry): the names only.
package kd.bos.fulltext.server;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.elasticsearch.index.analysis.AnalyzerProvider;
import org.elasticsearch.index.analysis.StandardAnalyzerProvider;
import org.elasticsearch.index.analysis.StandardTokenizerFactory;
import org.elasticsearch.index.analysis.TokenizerFactory;
import org.elasticsearch.indices.analysis.AnalysisModule.AnalysisProvider;
import org.elasticsearch.plugins.AnalysisPlugin;
import org.elasticsearch.plugins.Plugin;

/**
 * Registers the analyzers and tokenizers {@code ik_smart} and {@code ik_max_word} over the standard
 * ones, so mappings and index settings that name them are accepted. Chinese text is split as the
 * standard analyzer does (one token a character), not by the IK dictionary.
 */
public class IkAnalysisPlugin extends Plugin implements AnalysisPlugin {
    private static final String[] NAMES = {"ik_smart", "ik_max_word"};

    @Override
    public Map<String, AnalysisProvider<AnalyzerProvider<? extends Analyzer>>> getAnalyzers() {
        Map<String, AnalysisProvider<AnalyzerProvider<? extends Analyzer>>> map = new HashMap<>();
        for (String name : NAMES) {
            map.put(name, StandardAnalyzerProvider::new);
        }
        return map;
    }

    @Override
    public Map<String, AnalysisProvider<TokenizerFactory>> getTokenizers() {
        Map<String, AnalysisProvider<TokenizerFactory>> map = new HashMap<>();
        for (String name : NAMES) {
            map.put(name, StandardTokenizerFactory::new);
        }
        return map;
    }
}
