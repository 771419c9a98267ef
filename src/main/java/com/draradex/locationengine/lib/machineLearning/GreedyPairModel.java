/*
 * Combines several two-category models into one weight per category, by a greedy pass over a graph
 * whose nodes are categories and whose edges are pair models. In each round, the node with the
 * highest average edge weight takes that fraction of the weight still unassigned, and its edges
 * are dropped. Rounds repeat until no edges remain, and any nodes left then split the rest evenly.
 * activateCategory and deactivateCategory change which pairs predict consults.
 */
package com.draradex.locationengine.lib.machineLearning;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class GreedyPairModel extends Classifier
{
	private List pairs;

	/**
	 * Starts as every category named by a pair; a pair is used only while both of its categories
	 * are in this set.
	 */
	private Set activeCategories;

	public GreedyPairModel(int categoryCount, int windowMs, List pairs)
	{
		super(categoryCount, windowMs);

		this.pairs = pairs;

		activeCategories = new TreeSet();

		for (Iterator pairsIter = pairs.iterator(); pairsIter.hasNext();)
		{
			FeaturePairModel pair = (FeaturePairModel) pairsIter.next();

			activeCategories.add(pair.categoryA);
			activeCategories.add(pair.categoryB);
		}
	}

	/**
	 * Holds one pair's result: fromWeight is the score for category from, and toWeight is the
	 * score for category to.
	 */
	static final class Edge
	{
		int from;
		int to;
		double fromWeight;
		double toWeight;

		Edge(int from, int to, double fromWeight, double toWeight)
		{
			this.from = from;
			this.to = to;
			this.fromWeight = fromWeight;
			this.toWeight = toWeight;
		}
	}

	public final void deactivateCategory(int category)
	{
		this.activeCategories.remove(category);
	}

	public final void activateCategory(int category)
	{
		this.activeCategories.add(category);
	}

	@Override
	public final Map predict(FeatureExtractor extractedFeatures, double generalization)
	{
		List edges = new ArrayList();

		Set nodes = new TreeSet();

		for (Iterator pairsIter = pairs.iterator(); pairsIter.hasNext();)
		{
			FeaturePairModel pair = (FeaturePairModel) pairsIter.next();

			int from = pair.categoryA;
			int to = pair.categoryB;

			if (!activeCategories.contains(from) || !activeCategories.contains(to))
			{
				continue;
			}

			// A null from any active pair aborts the whole prediction.
			Map edgeWeights = pair.predict(extractedFeatures, generalization);

			if (edgeWeights == null)
			{
				// All values are required
				return null;
			}

			// Scores are looked up by category id, so each pair must return a map keyed by both of
			// its ids.
			edges.add(new Edge(from, to, ((Double) edgeWeights.get(from)).doubleValue(), ((Double) edgeWeights
					.get(to)).doubleValue()));

			nodes.add(from);
			nodes.add(to);
		}

		// With no active pairs the loop is skipped and an empty map is returned.
		Map allWeights = new HashMap();

		double remaining = 1.0;

		// Example: A-B scoring 0.8/0.2 and B-C scoring 0.6/0.4 give averages A 0.8, B 0.4 and C
		// 0.4. A takes 0.8, leaving 0.2; then B takes 0.6*0.2 = 0.12, and C, left without edges,
		// gets the final 0.08.
		while (edges.size() > 0)
		{
			Map sums = new HashMap();
			Map counters = new HashMap();

			// sum up the weights and count the edges of every node

			for (Iterator edgeIter = edges.iterator(); edgeIter.hasNext();)
			{
				Edge edge = (Edge) edgeIter.next();

				if (sums.containsKey(edge.from))
				{
					sums.put(edge.from, (Double) sums.get(edge.from) + edge.fromWeight);
				} else
				{
					sums.put(edge.from, edge.fromWeight);
				}

				if (sums.containsKey(edge.to))
				{
					sums.put(edge.to, (Double) sums.get(edge.to) + edge.toWeight);
				} else
				{
					sums.put(edge.to, edge.toWeight);
				}

				if (counters.containsKey(edge.from))
				{
					counters.put(edge.from, (Double) counters.get(edge.from) + 1.0);
				} else
				{
					counters.put(edge.from, 1.0);
				}

				if (counters.containsKey(edge.to))
				{
					counters.put(edge.to, (Double) counters.get(edge.to) + 1.0);
				} else
				{
					counters.put(edge.to, 1.0);
				}
			}

			// pick the node with the highest average weight
			int maxNode = -1;
			double max = -1;

			for (Iterator nodeIter = sums.keySet().iterator(); nodeIter.hasNext();)
			{
				int nodeId = ((Integer) nodeIter.next()).intValue();
				double val = (Double) sums.get(nodeId) / (Double) counters.get(nodeId);

				// The strict comparison keeps the first node found on a tie, and that order comes
				// from HashMap iteration.
				if (val > max)
				{
					maxNode = nodeId;
					max = val;
				}
			}

			if (maxNode == -1)
			{
				// no node has a usable weight
				return null;
			}

			// the chosen node takes its share of the remaining weight

			double weight = max * remaining;
			allWeights.put(maxNode, weight);

			remaining -= weight;

			// ignore this node in the next pass
			nodes.remove(maxNode);

			// edges that go into or lead out of this node are no longer needed
			List newEdges = new ArrayList();

			for (Iterator edgeIter = edges.iterator(); edgeIter.hasNext();)
			{
				Edge edge = (Edge) edgeIter.next();

				if (edge.from == maxNode || edge.to == maxNode)
				{
					continue;
				}

				newEdges.add(edge);
			}

			edges = newEdges;
		}

		// the nodes left share whatever weight remains
		for (Iterator nodeIter = nodes.iterator(); nodeIter.hasNext();)
		{
			// Each chosen node has been removed, so only nodes never chosen remain here; if none
			// remain, nothing is added.
			allWeights.put(nodeIter.next(), remaining / nodes.size());
		}

		return allWeights;
	}
}
